/*
 * Each test plays one user flow of the game through the Phone helper. A key is pressed into the
 * shared GameScreen, then a frame is painted into an off-screen image, then the key is released
 * and another frame is painted. The tests then check the game's static fields, the record store
 * and single pixels of that image. All game state is static and lives across tests, so each test
 * sets what it relies on. Many tests also put back running, selectedLanguage, loadStage 101, the
 * sound flags or difficulty 1 for the tests after them. Phone.loaded, grid and mission run the
 * whole loader only once, then set up the grid or a mission.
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

/** The jobs of build 001, each as a user runs it: keys into GameScreen, frames painted off screen. */
public class JobsTest {

    /**
     * Counts the slots of Bootstrap.units whose element 0 equals kind.
     */
    private static int countUnits(int kind) {
        int count = 0;
        for (int u = 0; u < Bootstrap.units.length; u++) {
            if (Bootstrap.units[u][0] == kind) {
                count++;
            }
        }
        return count;
    }

    private static void playComputerTurn() {
        // Paints 80 idle frames, presses FIRE, then keeps painting while side 1 is active and ends
        // with 80 more frames.
        Phone.frames(80);
        key(FIRE);
        // The 4000-frame cap ends the wait even if side 1 never hands the turn back, so a stuck
        // computer turn fails the asserts instead of hanging the run.
        for (int i = 0; i < 4000 && MissionController.activeSide == 1; i++) {
            Phone.frame();
        }
        Phone.frames(80);
    }

    @Test
    public void languageListMovesSelectsItsTextAndExits() throws Exception {
        Phone.boot();
        GameScreen.phase = 0;
        GameScreen.selectedLanguage = 0;
        GameScreen.running = true;
        // Five DOWNs from language 0 end on 4, not on 5 or back at 0, so the list stops at its
        // last entry.
        key(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("stops at the last language", 4, GameScreen.selectedLanguage);
        key(UP);
        assertEquals(3, GameScreen.selectedLanguage);

        // Stage 44 is where the language text starts in the loader, so the chosen language is
        // read; the one frame after the key moves the loader on to stage 46.
        GameAssets.loadStage = 44;
        key(RIGHT_SOFT);
        Phone.frame();
        assertEquals(46, GameAssets.loadStage);
        assertEquals("German is read", "Spielen", MenuScreen.menuLabels[0][1][0]);
        assertEquals("the choice is stored", 3, RecordStore.openRecordStore("SpaceHulkRMS1", false).getRecord(1)[3]);
        GameAssets.loadStage = 101;

        // Phase 0 is set again before LEFT_SOFT because the language choice above may have moved
        // the screen on.
        GameScreen.phase = 0;
        key(LEFT_SOFT);
        assertFalse(GameScreen.running);
        GameScreen.running = true;
        GameScreen.selectedLanguage = 0;
    }

    @Test
    public void loadingRunsEveryStageToTheGridAndAFailedStageTurnsTheBarRed() throws Exception {
        Phone.boot();
        // With the intro skipped and splashStartTime at 0, the loader starts at stage 0 without
        // waiting on any splash.
        GameAssets.loadStage = 0;
        GameAssets.loadFailed = false;
        GameAssets.introSkipped = true;
        GameScreen.splashStartTime = 0;
        GameScreen.phase = 1;
        int frames = 0;
        int pauses = 0;
        // Loading should leave phase 1 within 200 frames; the cap turns a loader that never
        // finishes into a failed assert instead of an endless loop.
        while (GameScreen.phase == 1 && frames++ < 200) {
            Phone.frame();
            if (GameAssets.loadStage == 61) {
                assertEquals("progress bar", 0x22dd22, Phone.pixel(40, 207));
            }
            // pauses++ == 0 is true only the first time stage 18 is seen, so the hide/show pair
            // runs once.
            if (GameAssets.loadStage == 18 && pauses++ == 0) {
                // a pause just after the effects were registered loads them again
                Phone.screen.hideNotify();
                Phone.screen.showNotify();
            }
        }
        assertFalse(GameAssets.loadFailed);
        // effectCrit still equal to 28 shows that the effects reloaded after the pause got the
        // same type numbers.
        assertEquals("the effects keep their types", 28, GameAssets.effectCrit);
        // Two more addType calls still fit; the third returns -1, so the table had room for
        // exactly two more types.
        for (int i = 0; i < 2; i++) {
            GameAssets.effects.addType(3, 0, 5, 2, 200, 50, 0, 100, 100, 0, 10);
        }
        assertEquals("the type table is full", -1, GameAssets.effects.addType(3, 0, 5, 2, 200, 50, 0, 100, 100, 0, 10));
        // A trailing space yields one line, not an extra empty one.
        assertArrayEquals("a text ending in a space", new String[] {"Play"}, GameAssets.wrapLines("Play "));
        assertEquals(3, GameScreen.phase);
        assertEquals(2, ScreenManager.state);
        assertNotNull(TileRenderer.tileSheet);
        assertNotNull(GameAssets.crosshair);
        assertEquals("DEFEAT", MissionController.side1WinText[0]);
        assertNotNull(MissionController.briefingsAlt[2][5]);

        // An empty stream makes the read at stage 60 fail, which must set loadFailed and paint the
        // bar pixel red.
        GameAssets.dataStream = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        GameAssets.loadStage = 60;
        GameScreen.phase = 1;
        Phone.frame();
        assertTrue(GameAssets.loadFailed);
        assertEquals("failed stage", 0xff0000, Phone.pixel(40, 207));
        // loadFailed and loadStage are put back so later tests see a finished load.
        GameAssets.loadFailed = false;
        GameAssets.loadStage = 101;
    }

    @Test
    public void optionsAreKeptInTheRecordStoreHelpScrollsAndQuitAsksFirst() throws Exception {
        Phone.loaded();
        GameScreen.phase = 2;
        GameScreen.running = true;
        MenuScreen.screen = 0;
        MenuScreen.selectedIndex = 1;
        GameAssets.musicEnabled = true;
        GameAssets.sfxEnabled = true;
        ScreenManager.difficulty = 1;
        // From item 1, two DOWNs and FIRE open options screen 1.
        key(DOWN, DOWN, FIRE);
        assertEquals(1, MenuScreen.screen);
        // FIRE, DOWN, FIRE, DOWN, FIRE toggles three options in turn; on the checks below this
        // turns music and effects off and moves difficulty from 1 to 2.
        key(FIRE, DOWN, FIRE, DOWN, FIRE);
        key(LEFT_SOFT);
        assertEquals(0, MenuScreen.screen);

        // The fields are set back by hand before loadAllSlots, so the values it restores can only
        // come from the record store.
        GameAssets.musicEnabled = true;
        GameAssets.sfxEnabled = true;
        ScreenManager.difficulty = 0;
        GameAssets.textData.loadAllSlots();
        assertFalse(GameAssets.musicEnabled);
        assertFalse(GameAssets.sfxEnabled);
        assertEquals(2, ScreenManager.difficulty);

        // Item 4 and two FIREs open the help text, which goes into wrappedLines as listOne.
        MenuScreen.selectedIndex = 4;
        key(FIRE, FIRE);
        assertSame(MenuScreen.listOne, GameAssets.wrappedLines);
        Phone.frame();
        // In the help text selectedIndex serves as the scroll position, so twelve DOWNs must move
        // it past its starting value.
        int top = MenuScreen.selectedIndex;
        for (int i = 0; i < 12; i++) {
            key(DOWN);
        }
        assertTrue("the help text scrolled", MenuScreen.selectedIndex > top);
        key(LEFT_SOFT, LEFT_SOFT);

        // Item 6 quits, but only after confirm screen 200; LEFT_SOFT cancels, FIRE and RIGHT_SOFT
        // confirm and clear running.
        MenuScreen.selectedIndex = 6;
        key(FIRE);
        assertEquals("asks first", 200, MenuScreen.screen);
        assertTrue(GameScreen.running);
        key(LEFT_SOFT);
        assertEquals(0, MenuScreen.screen);
        key(FIRE, RIGHT_SOFT);
        assertFalse(GameScreen.running);
        GameScreen.running = true;
        GameAssets.musicEnabled = true;
        GameAssets.sfxEnabled = true;
        ScreenManager.difficulty = 1;
    }

    @Test
    public void theGridKeepsLockedMissionsShutShowsRowTextsAndStartsTheChosenSide() throws Exception {
        MissionController.hasSavedSelection = false;
        // Only the genestealer side is chosen, so the grid in use is gridGs.
        Phone.grid(false, true);
        assertSame(MissionController.gridGs, MissionController.gridCurrent);

        MissionController.selRow = 1;
        MissionController.selCol = 3;
        // Column 4 of row 1 is shut, so RIGHT from column 3 lands on a locked mission and FIRE
        // keeps the grid (state 2).
        MissionController.gridGs[1][4] = 0;
        key(RIGHT, FIRE);
        assertEquals("locked", 2, ScreenManager.state);

        // Column 0 holds the row's text, not a mission.
        MissionController.selCol = 0;
        key(FIRE);
        assertSame(MissionController.rowDialogs[1], GameAssets.wrappedLines);
        key(LEFT_SOFT);

        MissionController.selCol = 1;
        key(FIRE);
        assertEquals(0, ScreenManager.state);
        assertEquals(4, countUnits(1));
        assertEquals("the genestealer player places reinforcements first", 1, MissionController.activeSide);
    }

    @Test
    public void aMissionAlternatesTurnsTheComputerPlaysTheOtherSideAndAWinUnlocksMissions() throws Exception {
        // Row 1 is set to column 1 at 1, columns 2 and 3 at 2 and column 4 at 0, so the win below
        // can be seen to move column 1 to 2 and open column 4.
        MissionController.gridMain[1][1] = 1;
        MissionController.gridMain[1][2] = 2;
        MissionController.gridMain[1][3] = 2;
        MissionController.gridMain[1][4] = 0;
        Phone.mission(1, 1, true, false);
        assertEquals(0, MissionController.activeSide);
        assertEquals(4, countUnits(1));
        // Copies of the 30 slots, so the computer's moves can be found by comparison.
        int[][] before = new int[30][];
        for (int u = 0; u < 30; u++) {
            before[u] = (int[]) Bootstrap.units[u].clone();
        }

        Phone.endTurn();
        assertEquals(1, MissionController.activeSide);
        playComputerTurn();
        assertEquals(0, MissionController.activeSide);
        assertEquals(2, MissionController.turnNumber);
        boolean moved = false;
        for (int u = 0; u < 30; u++) {
            // Only slots of kind above 1 are checked; a change of kind, x or y in any of them
            // counts as a move.
            moved |= before[u][0] > 1 && (Bootstrap.units[u][0] != before[u][0] || Bootstrap.units[u][1] != before[u][1] || Bootstrap.units[u][2] != before[u][2]);
        }
        assertTrue("the genestealers moved", moved);

        key(FIRE);
        // With primaryProgress at 6, the next end of turn is a win for side 0.
        MissionController.primaryProgress = 6;
        Phone.endTurn();
        assertSame(MissionController.side0WinText, GameAssets.wrappedLines);
        assertEquals(2, MissionController.gridMain[1][1]);
        assertEquals("the next missions open", 1, MissionController.gridMain[1][4]);
        // Byte 8 of record 1 in SpaceHulkRMS0 must now hold 1, so the opened mission survives a
        // restart.
        assertEquals("and the progress is stored", 1, RecordStore.openRecordStore("SpaceHulkRMS0", false).getRecord(1)[4 + 4]);
        key(RIGHT_SOFT);
        assertEquals(2, ScreenManager.state);
    }

    @Test
    public void theTacticalViewDrawsUnitsAndFlamesOnTheirOwnTiles() throws Exception {
        Phone.mission(1, 1, true, false);
        // 88 and 110 are half the 176x220 screen and tiles are 40 pixels, so (x, y) is the tile
        // under the screen's centre.
        int x = (GameAssets.scrollX + 88) / 40;
        int y = (GameAssets.scrollY + 110) / 40;
        int m = Bootstrap.unitAt(x, y);
        assertTrue("the camera starts on a marine", m != -1);
        Bootstrap.flames[0][0] = x - 1;
        Bootstrap.flames[0][1] = y;
        Bootstrap.flames[0][2] = 1;
        Phone.frame();
        // Samples 3 pixels in from the tile's top left corner; x * 40 - 37 is (x - 1) * 40 + 3,
        // the same spot in the flame's tile to the left.
        int unit = Phone.pixel(x * 40 + 3 - GameAssets.scrollX, y * 40 + 3 - GameAssets.scrollY);
        int flame = Phone.pixel(x * 40 - 37 - GameAssets.scrollX, y * 40 + 3 - GameAssets.scrollY);
        assertTrue("a red marine", (unit >> 16) > 2 * (unit >> 8 & 255));
        assertTrue("an orange flame from the tile's corner", (flame >> 16) > 150 && (flame >> 8 & 255) > (flame & 255) && (flame >> 8 & 255) < 150);
        Bootstrap.flames[0][0] = 0;
    }

    @Test
    public void theGameSavedAtTheTurnContinuesWhereItWas() throws Exception {
        Phone.mission(1, 2, true, false);
        Phone.endTurn();
        playComputerTurn();
        int[][] saved = new int[30][];
        for (int u = 0; u < 30; u++) {
            saved[u] = (int[]) Bootstrap.units[u].clone();
        }

        // FIRE closes the turn screen and RIGHT_SOFT opens the pause menu; three DOWNs and FIRE
        // then save.
        key(FIRE, RIGHT_SOFT);
        assertEquals(2, GameScreen.phase);
        key(DOWN, DOWN, DOWN, FIRE);
        assertTrue(MissionController.hasSavedSelection);
        assertEquals(0, MenuScreen.screen);

        // A fresh mission clears the game state and hasSavedSelection; the flag is set again so
        // the grid opens on the saved column 2.
        Phone.mission(1, 1, true, false);
        MissionController.hasSavedSelection = true;
        Phone.grid(true, false);
        assertEquals(2, MissionController.selCol);
        key(FIRE);
        assertEquals(2, MissionController.turnNumber);
        for (int u = 0; u < 30; u++) {
            assertArrayEquals(saved[u], Bootstrap.units[u]);
        }
        assertFalse(MissionController.hasSavedSelection);
    }

    @Test
    public void thePauseMenuResumesAndLeavesTheMission() throws Exception {
        Phone.mission(1, 3, true, false);
        key(RIGHT_SOFT);
        assertEquals(2, GameScreen.phase);
        assertEquals(3, MenuScreen.screen);
        key(FIRE);
        assertEquals("resumed", 3, GameScreen.phase);

        // Two DOWNs reach the leave item, which asks first on screen 201; RIGHT_SOFT confirms it.
        key(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals("asks first", 201, MenuScreen.screen);
        key(RIGHT_SOFT);
        assertEquals(0, MenuScreen.screen);
        assertEquals(2, GameScreen.phase);
        assertFalse(MenuScreen.busy);
    }

    @Test
    public void aBlipSeenWhileItMovesGivesTheCursorBack() throws Exception {
        Phone.mission(1, 1, false, true);
        // Rows start at (1,1), so row 4 is a corridor from x 4 to 9, joined through a single gap
        // at (9,5) to the floor of row 6.
        Phone.board("", "", "", "###......", "########.", "###......");
        Phone.unit(1, 4, 4, 1, 0);
        Phone.unit(3, 9, 6, -1, 2);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        MissionController.resumeCursor();
        // Centres the camera on the blip's tile at (9,6).
        GameAssets.scrollX = 9 * 40 + 20 - 88;
        GameAssets.scrollY = 6 * 40 + 20 - 110;
        // The blip is ordered up through (9,5) to (9,4), where row 4 runs in a straight line to
        // the marine at (4,4).
        key(FIRE, FIRE, UP);
        Phone.frames(20);
        key(UP);
        Phone.frames(60);
        assertEquals("the blip was seen", 2, Bootstrap.units[Bootstrap.unitAt(9, 4)][0]);
        key(LEFT_SOFT);
        assertEquals("the turn menu, not the orders of the blip", 4, MissionController.requestedMenu);
    }

    @Test
    public void theUnitKeysWithNoUnitOfTheSideLeaveTheCursorFree() throws Exception {
        Phone.mission(1, 1, false, true);
        Phone.board("......");
        Phone.unit(1, 1, 1, 1, 0);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        MissionController.resumeCursor();
        // 35 and 42 are the MIDP codes for the pound and star keys; side 1 has no unit on this
        // board.
        key(35, 42);
        assertEquals(-1, MissionController.selectedUnit);
        assertEquals(1, MissionController.activeSide);
    }

    @Test
    public void blipsThatNoEntryPointCanTakeAreGivenUp() throws Exception {
        Phone.mission(1, 1, false, true);
        // Blips fill every entry point but the first, and two blips remain to place with the
        // cursor on that first point.
        for (int i = 1; i < MissionController.deployCount; i++) {
            Phone.unit(3, MissionController.deployPositions[i][0], MissionController.deployPositions[i][1], -1, 0);
        }
        MissionController.deployRemaining = 2;
        GameAssets.scrollX = MissionController.deployPositions[0][0] * 40 + 20 - 88;
        GameAssets.scrollY = MissionController.deployPositions[0][1] * 40 + 20 - 110;
        // After the first blip is placed, the second has no free entry point; actionMode 0 shows
        // the turn carried on without it.
        key(FIRE);
        assertEquals("the turn went on", 0, MissionController.actionMode);
    }

    @Test
    public void effectsPlayOnlyWhileSwitchedOn() throws Exception {
        Phone.board("......");
        int m = Phone.unit(1, 1, 1, 1, 0);
        int g = Phone.unit(2, 5, 1, 3, 0);
        // resourceStream stays null unless the bolter sound is opened during the attack.
        GameAssets.sfxLoaded[0] = false;
        GameAssets.sfxTimer = 0;
        GameAssets.resourceStream = null;
        GameAssets.sfxEnabled = false;
        Bootstrap.resolveAttack(m, g, true);
        assertEquals(null, GameAssets.resourceStream);
        GameAssets.sfxEnabled = true;
        Bootstrap.resolveAttack(m, g, true);
        assertNotNull("the bolter sound was opened", GameAssets.resourceStream);

        // The player is stopped and cleared, so only startMusic can make it non-null again.
        GameAssets.stopMusic();
        GameAssets.musicPlayer = null;
        GameAssets.musicEnabled = false;
        GameAssets.startMusic();
        assertEquals(null, GameAssets.musicPlayer);
        GameAssets.musicEnabled = true;
        GameAssets.startMusic();
        assertNotNull("the theme was opened", GameAssets.musicPlayer);
    }

    @Test
    public void everyLanguageFileReadsToTheEndInTheLoader() throws Exception {
        Phone.loaded();
        GameAssets.introSkipped = true;
        GameScreen.splashStartTime = 0;
        for (int language = 0; language < GameScreen.languageCodes.length; language++) {
            String code = GameScreen.languageCodes[language];
            assertNotNull(code, GameAssets.class.getResourceAsStream("/lang/" + code + ".lng"));
            GameScreen.selectedLanguage = language;
            GameAssets.loadFailed = false;
            // Stages 44 to 96 read the language file; zero bytes left afterwards means the
            // loader's reads match the file's layout exactly.
            for (GameAssets.loadStage = 44; GameAssets.loadStage < 97;) {
                GameAssets.loadNextAsset();
            }
            assertFalse(code, GameAssets.loadFailed);
            assertEquals(code, 0, GameAssets.dataStream.available());
            GameAssets.loadNextAsset();
        }
        GameScreen.selectedLanguage = 0;
        // Reloads language 0 last, so the other tests see English text.
        for (GameAssets.loadStage = 44; GameAssets.loadStage < 98;) {
            GameAssets.loadNextAsset();
        }
        GameAssets.loadStage = 101;
    }
}
