/*
 * Drives build 002's game as a player would, by pressing keys on MainCanvas through Phone and
 * stepping frames that are painted off screen. The checks read the shared static state of
 * MainCanvas, MenuView, MissionState, SystemUtil, GameStateController and RaycastEngine, bytes
 * stored in the record stores, and pixel colours of the last frame. Since that state is global and
 * carries over between tests, each test first sets it up through Phone.boot, Phone.loaded,
 * Phone.grid or Phone.mission. Several tests also put fields such as running, languageIndex and
 * loadStep back at the end, so later tests start from known values.
 */
package com.melnobex.SpaceHulk;

import static com.melnobex.SpaceHulk.Phone.DOWN;
import static com.melnobex.SpaceHulk.Phone.FIRE;
import static com.melnobex.SpaceHulk.Phone.LEFT_SOFT;
import static com.melnobex.SpaceHulk.Phone.RIGHT;
import static com.melnobex.SpaceHulk.Phone.RIGHT_SOFT;
import static com.melnobex.SpaceHulk.Phone.UP;
import static com.melnobex.SpaceHulk.Phone.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of build 002, each as a user runs it: keys into MainCanvas, frames painted off screen. */
public class JobsTest {

    /**
     * Scans every row of SystemUtil.units and counts those whose column 0 equals kind, so the
     * result is 0 when no row matches.
     */
    private static int countUnits(int kind) {
        int count = 0;
        for (int u = 0; u < SystemUtil.units.length; u++) {
            if (SystemUtil.units[u][0] == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lets the board settle for 80 frames, then presses FIRE to hand control over and steps frames
     * while turnSide is still 1. The 4000-frame cap stops a turn that never ends from hanging the
     * test; callers then assert turnSide themselves.
     */
    private static void playComputerTurn() {
        Phone.frames(80);
        key(FIRE);
        for (int i = 0; i < 4000 && MissionState.turnSide == 1; i++) {
            Phone.frame();
        }
        Phone.frames(80);
    }

    @Test
    public void languageListMovesSelectsItsTextAndExits() throws Exception {
        Phone.boot();
        MainCanvas.screen = 0;
        MainCanvas.languageIndex = 0;
        MainCanvas.running = true;
        // Five DOWN presses from index 0 would reach 5, but the list stops at index 4, its last
        // entry.
        key(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("stops at the last language", 4, MainCanvas.languageIndex);
        key(UP);
        assertEquals(3, MainCanvas.languageIndex);

        // Parking the loader at step 44 lets RIGHT_SOFT plus one frame run the language-reading
        // steps, which advance it to 46.
        MenuView.loadStep = 44;
        key(RIGHT_SOFT);
        Phone.frame();
        assertEquals(46, MenuView.loadStep);
        assertEquals("German is read", "Spielen", Constants.menuItems[0][2][0]);
        // Byte 3 of record 1 in SpaceHulkRMS1 holds the chosen language index, here 3.
        assertEquals("the choice is stored", 3, RecordStore.openRecordStore("SpaceHulkRMS1", false).getRecord(1)[3]);
        // 101 is the step value the tests leave after loading, so that later frames do not run the
        // loader again.
        MenuView.loadStep = 101;

        // LEFT_SOFT on the language screen clears running, which ends the application loop.
        MainCanvas.screen = 0;
        key(LEFT_SOFT);
        assertFalse(MainCanvas.running);
        MainCanvas.running = true;
        MainCanvas.languageIndex = 0;
    }

    @Test
    public void loadingRunsEveryStepToTheMenuThenTheGridAndAFailedStepTurnsTheBarRed() throws Exception {
        Phone.boot();
        MenuView.loadStep = 0;
        MenuView.loadFailed = false;
        MenuView.langLoaded = false;
        MainCanvas.loadStartTime = 1;
        MainCanvas.screen = 1;
        int pauses = 0;
        // The 200-frame cap ends the loop even if the screen never leaves 1.
        for (int frames = 0; MainCanvas.screen == 1 && frames < 200; frames++) {
            Phone.frame();
            // Mid-load, the bar pixel at (40, 195) is green.
            if (MenuView.loadStep == 30) {
                assertEquals("progress bar", 0x22dd22, Phone.pixel(40, 195));
            }
            // The post-increment makes the hide and show pair run only on the first frame that
            // finds step 18.
            if (MenuView.loadStep == 18 && pauses++ == 0) {
                // a pause just after the effects were registered loads them again
                Phone.screen.hideNotify();
                Phone.screen.showNotify();
            }
        }
        // With langLoaded false, the first pass stops at the menu on step 51.
        assertEquals("the menu once the texts are in", 2, MainCanvas.screen);
        assertEquals(51, MenuView.loadStep);
        // Once the texts count as loaded, a second pass carries on past the menu to the mission
        // grid (screen 3, state 2).
        MenuView.langLoaded = true;
        MainCanvas.screen = 1;
        for (int frames = 0; MainCanvas.screen == 1 && frames < 200; frames++) {
            Phone.frame();
        }
        assertFalse(MenuView.loadFailed);
        assertEquals("the effects keep their types", 28, MenuView.bloodEffectId);
        // A trailing space must not yield an extra empty line.
        assertArrayEquals("a text ending in a space", new String[] {"Play"}, MenuView.wrapText("Play "));
        assertEquals(3, MainCanvas.screen);
        assertEquals(2, GameStateController.state);
        assertNotNull(TiledBackground.tileImage);
        assertNotNull(MenuView.clawSwipeSprites[2]);
        assertEquals("DEFEAT", MissionState.marineDefeatSlide[0]);
        assertNotNull(MissionState.slotDescriptions[1]);

        // An empty stream makes the step at 60 fail to read, which sets loadFailed and paints the
        // bar red.
        MenuView.langReader = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        MenuView.loadStep = 60;
        MainCanvas.screen = 1;
        Phone.frame();
        assertTrue(MenuView.loadFailed);
        assertEquals("failed step", 0xff0000, Phone.pixel(40, 195));
        MenuView.loadFailed = false;
        MenuView.loadStep = 101;
    }

    @Test
    public void theDifficultyIsKeptInTheRecordStoreHelpScrollsAndQuitAsksFirst() throws Exception {
        Phone.loaded();
        MainCanvas.screen = 2;
        MainCanvas.running = true;
        // Cursor 1 plus three DOWN presses lands on the entry whose FIRE opens state 1; a second
        // FIRE acts there and LEFT_SOFT backs out to state 0.
        Constants.state = 0;
        Constants.cursor = 1;
        GameStateController.difficulty = 1;
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, Constants.state);
        key(FIRE);
        key(LEFT_SOFT);
        assertEquals(0, Constants.state);

        // Clearing difficulty and reloading from the record store gives 2, showing that the FIRE
        // in state 1 moved it from 1 to 2 and stored it.
        GameStateController.difficulty = 0;
        MenuView.textData.loadAll();
        assertEquals(2, GameStateController.difficulty);

        // Cursor 5 and two FIRE presses open the controls help as the wrapped lines.
        Constants.cursor = 5;
        key(FIRE, FIRE);
        assertSame(Constants.controlsHelp, MenuView.wrappedLines);
        // One frame is drawn first so that the cursor value read next is the top the help view
        // starts from.
        Phone.frame();
        int top = Constants.cursor;
        for (int i = 0; i < 12; i++) {
            key(DOWN);
        }
        assertTrue("the help text scrolled", Constants.cursor > top);
        key(LEFT_SOFT, LEFT_SOFT);

        // Quit at cursor 7 goes to confirmation state 200 and leaves running true. LEFT_SOFT
        // cancels, and FIRE then RIGHT_SOFT confirm.
        Constants.cursor = 7;
        key(FIRE);
        assertEquals("asks first", 200, Constants.state);
        assertTrue(MainCanvas.running);
        key(LEFT_SOFT);
        assertEquals(0, Constants.state);
        key(FIRE, RIGHT_SOFT);
        assertFalse(MainCanvas.running);
        MainCanvas.running = true;
        GameStateController.difficulty = 1;
    }

    @Test
    public void theGridKeepsLockedMissionsShutShowsRowTextsAndStartsTheChosenSide() throws Exception {
        MissionState.hasSavedPosition = false;
        // The (false, true) arguments select grid B as the current grid.
        Phone.grid(false, true);
        assertSame(MissionState.missionGridB, MissionState.currentGrid);

        MissionState.selectedRow = 1;
        MissionState.selectedCol = 3;
        // Zeroing cell [1][4] locks it, so RIGHT from column 3 and FIRE leave the grid in state 2.
        MissionState.missionGridB[1][4] = 0;
        key(RIGHT, FIRE);
        assertEquals("locked", 2, GameStateController.state);
        // Cells start at x = 17 + col * 21 and y = 57 + row * 26; for row 1, col 4 the sample 8
        // pixels in is (109, 91).
        assertEquals("a locked cell is drawn with the campaign icons", 0x323250, Phone.pixel(17 + 4 * 21 + 8, 57 + 26 + 8));

        // Column 0 holds no mission: FIRE there shows that row's text, and LEFT_SOFT closes it.
        MissionState.selectedCol = 0;
        key(FIRE);
        assertSame(MissionState.rowTexts[1], MenuView.wrappedLines);
        key(LEFT_SOFT);

        // Column 1 starts the mission: state 0, four units of kind 1, and turnSide 1 to place
        // reinforcements.
        MissionState.selectedCol = 1;
        key(FIRE);
        assertEquals(0, GameStateController.state);
        assertEquals(4, countUnits(1));
        assertEquals("the genestealer player places reinforcements first", 1, MissionState.turnSide);
    }

    @Test
    public void aMissionAlternatesTurnsTheComputerPlaysTheOtherSideAndAWinUnlocksMissions() throws Exception {
        // Before the win: cell 1 holds 1, cells 2 and 3 hold 2, and cell 4 holds 0, which the win
        // must change to 1.
        MissionState.missionGridA[1][1] = 1;
        MissionState.missionGridA[1][2] = 2;
        MissionState.missionGridA[1][3] = 2;
        MissionState.missionGridA[1][4] = 0;
        Phone.mission(1, 1, true, false);
        assertEquals(0, MissionState.turnSide);
        assertEquals(4, countUnits(1));
        // Each row is cloned, so the snapshot keeps the old values even if the unit arrays are
        // later changed in place.
        int[][] before = new int[30][];
        for (int u = 0; u < 30; u++) {
            before[u] = (int[]) SystemUtil.units[u].clone();
        }

        Phone.endTurn();
        assertEquals(1, MissionState.turnSide);
        playComputerTurn();
        assertEquals(0, MissionState.turnSide);
        assertEquals(2, MissionState.turnNumber);
        boolean moved = false;
        for (int u = 0; u < 30; u++) {
            // Only units whose kind was above 1 count, and a unit counts as moved when its column
            // 0, 1 or 2 changed.
            moved |= before[u][0] > 1 && (SystemUtil.units[u][0] != before[u][0] || SystemUtil.units[u][1] != before[u][1] || SystemUtil.units[u][2] != before[u][2]);
        }
        assertTrue("the genestealers moved", moved);

        key(FIRE);
        // Setting killCount to 6 before ending the turn meets the win, which shows the marine
        // victory slide and updates the grid.
        MissionState.killCount = 6;
        Phone.endTurn();
        assertSame(MissionState.marineVictorySlide, MenuView.wrappedLines);
        assertEquals(2, MissionState.missionGridA[1][1]);
        assertEquals("the next missions open", 1, MissionState.missionGridA[1][4]);
        // The opened cell is also written to record 1 of SpaceHulkRMS0, at byte 4 + 4.
        assertEquals("and the progress is stored", 1, RecordStore.openRecordStore("SpaceHulkRMS0", false).getRecord(1)[4 + 4]);
        // RIGHT_SOFT leaves the slide and returns to the grid (state 2).
        key(RIGHT_SOFT);
        assertEquals(2, GameStateController.state);
    }

    @Test
    public void theTacticalViewDrawsUnitsAndFlamesOnTheirOwnTiles() throws Exception {
        Phone.mission(1, 1, true, false);
        // Tiles are 40 pixels square; adding 88 and 104 to the scroll and dividing by 40 gives the
        // tile under that screen point, e.g. scrollX 12 gives (12 + 88) / 40 = 2.
        int x = (MenuView.scrollX + 88) / 40;
        int y = (MenuView.scrollY + 104) / 40;
        int m = SystemUtil.unitAt(x, y);
        assertTrue("the camera starts on a marine", m != -1);
        // Puts an effect of value 1 on the tile just left of the unit.
        SystemUtil.effectCells[0][0] = x - 1;
        SystemUtil.effectCells[0][1] = y;
        SystemUtil.effectCells[0][2] = 1;
        Phone.frame();
        // Both samples are taken 3 pixels into a tile: (x - 1) * 40 + 3 equals x * 40 - 37, the
        // left neighbour's corner.
        int unit = Phone.pixel(x * 40 + 3 - MenuView.scrollX, y * 40 + 3 - MenuView.scrollY);
        int flame = Phone.pixel(x * 40 - 37 - MenuView.scrollX, y * 40 + 3 - MenuView.scrollY);
        // Red above twice the green channel counts as red.
        assertTrue("a red marine", (unit >> 16) > 2 * (unit >> 8 & 255));
        // Orange here means red above 150 and green between blue and 150.
        assertTrue("an orange flame from the tile's corner", (flame >> 16) > 150 && (flame >> 8 & 255) > (flame & 255) && (flame >> 8 & 255) < 150);
        // Resetting the effect cell keeps the flame out of later tests.
        SystemUtil.effectCells[0][0] = 0;
    }

    @Test
    public void theGameSavedAtTheTurnContinuesWhereItWas() throws Exception {
        Phone.mission(1, 2, true, false);
        Phone.endTurn();
        playComputerTurn();
        int[][] saved = new int[30][];
        for (int u = 0; u < 30; u++) {
            saved[u] = (int[]) SystemUtil.units[u].clone();
        }

        // FIRE then RIGHT_SOFT opens the menu (screen 2); three DOWN presses and FIRE there save
        // the position.
        key(FIRE, RIGHT_SOFT);
        assertEquals(2, MainCanvas.screen);
        key(DOWN, DOWN, DOWN, FIRE);
        assertTrue(MissionState.hasSavedPosition);
        assertEquals(0, Constants.state);

        // A different mission is started first so that the units no longer match the snapshot, and
        // only loading the save can restore them.
        Phone.mission(1, 1, true, false);
        MissionState.hasSavedPosition = true;
        Phone.grid(true, false);
        // The grid puts the cursor back on the saved mission's column 2.
        assertEquals(2, MissionState.selectedCol);
        key(FIRE);
        assertEquals(2, MissionState.turnNumber);
        for (int u = 0; u < 30; u++) {
            // Every unit row must equal the snapshot taken at the save, and the save flag is
            // cleared after loading.
            assertArrayEquals(saved[u], SystemUtil.units[u]);
        }
        assertFalse(MissionState.hasSavedPosition);
    }

    @Test
    public void thePauseMenuResumesAndLeavesTheMission() throws Exception {
        // RIGHT_SOFT during a mission opens the pause menu as screen 2, state 3, and FIRE resumes.
        Phone.mission(1, 3, true, false);
        key(RIGHT_SOFT);
        assertEquals(2, MainCanvas.screen);
        assertEquals(3, Constants.state);
        key(FIRE);
        assertEquals("resumed", 3, MainCanvas.screen);

        // Two DOWN presses reach leaving the mission, which asks first (state 201); RIGHT_SOFT
        // confirms and returns to state 0 of the menu.
        key(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals("asks first", 201, Constants.state);
        key(RIGHT_SOFT);
        assertEquals(0, Constants.state);
        assertEquals(2, MainCanvas.screen);
    }

    @Test
    public void aBlipSeenWhileItMovesGivesTheCursorBack() throws Exception {
        Phone.mission(1, 1, false, true);
        Phone.board("", "", "", "###......", "########.", "###......");
        Phone.unit(1, 4, 4, 1, 0);
        Phone.unit(3, 9, 6, -1, 2);
        MissionState.turnSide = 1;
        SystemUtil.refreshTiles();
        MissionState.enterCursorMode();
        // Tile 9's centre is 9 * 40 + 20; subtracting 88 and 104 puts that centre at the screen
        // point the cursor uses.
        MenuView.scrollX = 9 * 40 + 20 - 88;
        MenuView.scrollY = 6 * 40 + 20 - 104;
        key(FIRE, FIRE, UP);
        Phone.frames(20);
        key(UP);
        Phone.frames(60);
        // After the two UP moves, the unit now found at (9, 4) has kind 2.
        assertEquals("the blip was seen", 2, SystemUtil.units[SystemUtil.unitAt(9, 4)][0]);
        key(LEFT_SOFT);
        // LEFT_SOFT then asks for menu 4, the turn menu.
        assertEquals("the turn menu, not the orders of the blip", 4, MissionState.requestedMenu);
    }

    @Test
    public void theUnitKeysWithNoUnitOfTheSideLeaveTheCursorFree() throws Exception {
        Phone.mission(1, 1, false, true);
        Phone.board("......");
        Phone.unit(1, 1, 1, 1, 0);
        MissionState.turnSide = 1;
        SystemUtil.refreshTiles();
        MissionState.enterCursorMode();
        // Key codes 35 and 42 are '#' and '*'. With no unit of side 1 to pick, focus stays -1 and
        // the turn stays with side 1.
        key(35, 42);
        assertEquals(-1, MissionState.focusIndex);
        assertEquals(1, MissionState.turnSide);
    }

    @Test
    public void blipsThatNoEntryPointCanTakeAreGivenUp() throws Exception {
        Phone.mission(1, 1, false, true);
        // Every entry point but index 0 is filled, leaving one free entry point for two remaining
        // units.
        for (int i = 1; i < MissionState.spawnCount; i++) {
            Phone.unit(3, MissionState.spawnPoints[i][0], MissionState.spawnPoints[i][1], -1, 0);
        }
        MissionState.remainingUnits = 2;
        MenuView.scrollX = MissionState.spawnPoints[0][0] * 40 + 20 - 88;
        MenuView.scrollY = MissionState.spawnPoints[0][1] * 40 + 20 - 104;
        key(FIRE);
        // actionMode 0 shows the turn went on instead of waiting to place units that have nowhere
        // to go.
        assertEquals("the turn went on", 0, MissionState.actionMode);
    }

    @Test
    public void theFirstPersonMissionStartsFromTheGridPausesAndItsWinPutsAMedalOnTheGrid() throws Exception {
        Phone.loaded();
        MissionState.playerBEnabled = true;
        MissionState.playerAEnabled = false;
        RaycastEngine.playerIsMarine = true;
        GameStateController.counter = 1;
        MenuView.appController.setState(2);
        MainCanvas.screen = 3;
        MissionState.selectedRow = 1;
        MissionState.selectedCol = 1;
        MissionState.flagsGridA[1][1] = 0;
        // With the cursor on row 1, col 1, FIRE, DOWN, FIRE picks mode 1 and starts the
        // first-person mission (state 1), whose target score is 9500.
        key(FIRE, DOWN, FIRE);
        assertEquals(1, GameStateController.state);
        assertEquals("the heavy flamer", 1, RaycastEngine.selectedMode);
        assertEquals(9500, RaycastEngine.targetScore);
        int x = RaycastEngine.playerX;
        int y = RaycastEngine.playerY;
        // The key is held down across five frames so that movement is applied before release.
        Phone.screen.keyPressed(UP);
        Phone.frames(5);
        Phone.screen.keyReleased(UP);
        assertTrue("walked", x != RaycastEngine.playerX || y != RaycastEngine.playerY);

        key(RIGHT_SOFT);
        assertEquals("paused", 2, MainCanvas.screen);
        assertEquals(3, Constants.state);
        key(FIRE);
        assertEquals(3, MainCanvas.screen);
        assertTrue(RaycastEngine.clockRunning);

        // Ten kills and 60 frames end the mission in a win, which writes the medal value 1 into
        // flagsGridA[1][1].
        MissionState.killCount = 10;
        Phone.frames(60);
        assertEquals(0, GameStateController.state);
        assertSame(MissionState.marineVictorySlide, MenuView.wrappedLines);
        assertEquals("the flamer's medal", 1, MissionState.flagsGridA[1][1]);
        // That medal is stored in record 1 of SpaceHulkRMS0 at byte 18 + 17 + 4 + 1.
        assertEquals("stored", 1, RecordStore.openRecordStore("SpaceHulkRMS0", false).getRecord(1)[18 + 17 + 4 + 1]);
        key(RIGHT_SOFT);
        assertEquals(2, GameStateController.state);
        // The sample (39, 84) is one pixel inside the origin of row 1, col 1.
        assertEquals("drawn on its cell", 0xe6c83c, Phone.pixel(17 + 21 + 1, 57 + 26 + 1));
        GameStateController.counter = 0;
    }

    @Test
    public void everyLanguageFileReadsToTheEndInTheLoader() throws Exception {
        Phone.loaded();
        MainCanvas.loadStartTime = 1;
        for (int language = 0; language < MainCanvas.languageCodes.length; language++) {
            String code = MainCanvas.languageCodes[language];
            // Each code must have its file under /lang/ named code.lng.
            assertNotNull(code, MenuView.class.getResourceAsStream("/lang/" + code + ".lng"));
            MainCanvas.languageIndex = language;
            MenuView.loadFailed = false;
            // Steps 44 to 96 read the language file; afterwards loadFailed must stay false and the
            // stream must hold no unread bytes.
            for (MenuView.loadStep = 44; MenuView.loadStep < 97;) {
                MenuView.runLoadStep();
            }
            assertFalse(code, MenuView.loadFailed);
            assertEquals(code, 0, MenuView.langReader.available());
            MenuView.runLoadStep();
        }
        // Reloads language 0 through step 98, so the shared texts are back in the first language
        // for later tests.
        MainCanvas.languageIndex = 0;
        for (MenuView.loadStep = 44; MenuView.loadStep < 98;) {
            MenuView.runLoadStep();
        }
        MenuView.loadStep = 101;
    }
}
