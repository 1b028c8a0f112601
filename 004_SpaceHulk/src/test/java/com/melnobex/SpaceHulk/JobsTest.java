/*
 * Plays the game through Navigator as a user would, with keys sent by Phone.key and frames painted
 * off screen by Phone.frame, then checks screens, record stores, pixels and game state. Game state
 * lives in static fields that every test shares, so most tests put back the fields they changed,
 * such as running, languageIndex, loadStepIndex and difficulty, before returning.
 */
package com.melnobex.SpaceHulk;

import static com.melnobex.SpaceHulk.Phone.DOWN;
import static com.melnobex.SpaceHulk.Phone.FIRE;
import static com.melnobex.SpaceHulk.Phone.LEFT_SOFT;
import static com.melnobex.SpaceHulk.Phone.RIGHT_SOFT;
import static com.melnobex.SpaceHulk.Phone.UP;
import static com.melnobex.SpaceHulk.Phone.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of build 004, each as a user runs it: keys into Navigator, frames painted off screen. */
public class JobsTest {

    /**
     * Counts unit rows whose kind column [0] equals kind.
     */
    private static int countUnits(int kind) {
        int count = 0;
        for (int u = 0; u < Board.units.length; u++) {
            if (Board.units[u][0] == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lets the turn start settle and presses FIRE, then steps frames until activeSide leaves 1,
     * capped at 4000 frames so a stuck computer turn still ends the loop.
     */
    private static void playComputerTurn() {
        Phone.frames(40);
        key(FIRE);
        for (int i = 0; i < 4000 && GameLogic.activeSide == 1; i++) {
            Phone.frame();
        }
        Phone.frames(40);
    }

    @Test
    public void languageListMovesSelectsItsTextAndExits() throws Exception {
        Phone.boot();
        Navigator.screenId = 0;
        Navigator.languageIndex = 0;
        Navigator.running = true;
        key(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("stops at the last language", 4, Navigator.languageIndex);
        key(UP);
        assertEquals(3, Navigator.languageIndex);

        // With loadStepIndex at 29, RIGHT_SOFT confirms the choice; three frames later the German
        // menu text is loaded, and index 3 is stored at byte 1 of record 1 in SpaceHulkRMS1.
        GameUtils.loadStepIndex = 29;
        key(RIGHT_SOFT);
        Phone.frames(3);
        assertEquals("German is read", "Optionen", Resources.menuTexts[0][3][0]);
        assertEquals("the choice is stored", 3, RecordStore.openRecordStore("SpaceHulkRMS1", false).getRecord(1)[1]);

        Navigator.screenId = 0;
        // LEFT_SOFT on screen 0 clears running, which is set back afterwards along with the other
        // statics.
        key(LEFT_SOFT);
        assertFalse(Navigator.running);
        Navigator.running = true;
        Navigator.languageIndex = 0;
        GameUtils.loadStepIndex = 0;
    }

    @Test
    public void twoSplashesThenTheBarToTheMenuThenOnToTheGridAndAFailedStageTurnsItRed() throws Exception {
        Phone.boot();
        GameUtils.textHolder = new TextHolder();
        GameUtils.loadStepIndex = 0;
        GameUtils.nameLoaded = false;
        Navigator.stateStartTime = -1;
        Navigator.screenId = 1;
        Phone.frame();
        assertEquals("first splash", 0x1e1e5a, Phone.pixel(64, 64));
        // Moving stateStartTime back by 5000 and then by a further 4000 passes each splash without
        // waiting.
        Navigator.stateStartTime -= 5000;
        Phone.frame();
        assertEquals("second splash", 0x5a1414, Phone.pixel(64, 64));
        Navigator.stateStartTime -= 4000;
        Phone.frame();
        assertEquals("progress bar", 0x22dd22, Phone.pixel(15, 105));
        // Each frame runs further loading; the loop stops after 100 frames and expects the main
        // menu, screen 2.
        for (int i = 0; i < 100 && Navigator.screenId == 1; i++) {
            Phone.frame();
        }
        assertEquals("the main menu", 2, Navigator.screenId);

        Phone.frame();
        key(FIRE);
        for (int i = 0; i < 100 && Navigator.screenId == 1; i++) {
            Phone.frame();
        }
        assertEquals("the marines' grid", 3, Navigator.screenId);
        assertFalse(GameUtils.loadError);
        assertNotNull(Tileset.tileImage);
        assertNotNull(GameUtils.marineIcons[2]);
        assertEquals("CP", GameLogic.commandPointsLabel);
        assertNull(Navigator.startupAsset1);

        // An empty language stream with loadStepIndex 97 makes the next load step fail, which sets
        // loadError and turns the bar red; both fields are reset afterwards.
        GameUtils.langReader = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        GameUtils.loadStepIndex = 97;
        Navigator.screenId = 1;
        Phone.frame();
        assertTrue(GameUtils.loadError);
        assertEquals("failed stage", 0xff0000, Phone.pixel(15, 105));
        GameUtils.loadError = false;
        GameUtils.loadStepIndex = 0;
    }

    @Test
    public void creditsFromTheMainMenuOfAFreshStartShowTheAboutText() throws Exception {
        Phone.boot();
        GameUtils.textHolder = new TextHolder();
        GameUtils.loadStepIndex = 0;
        GameUtils.nameLoaded = false;
        // Clearing aboutText means the credits text checked below comes from this fresh load.
        Resources.aboutText = null;
        Navigator.stateStartTime = 0;
        Navigator.screenId = 1;
        while (Navigator.screenId == 1) {
            Phone.frame();
        }
        Resources.cursor = 1;
        Phone.frame();
        // With the cursor at 1, four DOWN presses reach the credits entry; the closing keys leave
        // it and walk the cursor back up.
        key(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("SPACE HULK", GameUtils.wrappedLines[0]);
        key(LEFT_SOFT, UP, UP, UP, UP);
    }

    @Test
    public void difficultyIsKeptInTheRecordStoreHelpScrollsAndQuitAsksFirst() throws Exception {
        Phone.menu();
        Navigator.running = true;
        GameLogic.difficulty = 1;
        // FIRE on options screen 1 changes difficulty from 1, and LEFT_SOFT leaves. Forcing
        // difficulty back to 1 and reloading slot 1 shows that 0 was written to the record store.
        key(DOWN, DOWN, FIRE);
        assertEquals(1, Resources.screen);
        key(FIRE, LEFT_SOFT);
        assertEquals(0, Resources.screen);
        GameLogic.difficulty = 1;
        GameUtils.resourceHolder.loadSlot(1);
        assertEquals("easy, as stored", 0, GameLogic.difficulty);

        key(DOWN, FIRE, FIRE);
        assertSame(Resources.rulesText, GameUtils.wrappedLines);
        int top = GameUtils.scrollOffset;
        key(DOWN, DOWN, DOWN);
        assertTrue("the rules scrolled", GameUtils.scrollOffset < top);
        key(LEFT_SOFT, LEFT_SOFT, DOWN, FIRE);
        assertSame(Resources.aboutText, GameUtils.wrappedLines);
        key(LEFT_SOFT);

        // Quit shows confirmation screen 200: LEFT_SOFT cancels and keeps running, while FIRE then
        // RIGHT_SOFT confirms and clears it.
        key(DOWN, FIRE);
        assertEquals("asks first", 200, Resources.screen);
        key(LEFT_SOFT);
        assertEquals(0, Resources.screen);
        assertTrue(Navigator.running);
        key(FIRE, RIGHT_SOFT);
        assertFalse(Navigator.running);
        Navigator.running = true;
        GameLogic.difficulty = 1;
    }

    @Test
    public void theGenestealersGridKeepsLockedMissionsShutAndStartsTheirTraining() throws Exception {
        GameLogic.hasSave = false;
        Phone.grid(false);
        assertSame(GameLogic.gridBeta, GameLogic.activeGrid);
        GameLogic.sideGridCursor = 1;
        GameLogic.sideGridColumn = 3;
        // A grid cell of 0 is a locked mission, so FIRE on it starts no transition.
        GameLogic.gridBeta[1][3] = 0;
        key(FIRE);
        assertFalse("locked", GameLogic.transitioning);

        GameLogic.sideGridCursor = 0;
        GameLogic.sideGridColumn = 1;
        key(UP, FIRE);
        assertTrue(GameLogic.transitioning);
        assertSame("the genestealer training's own briefing", GameLogic.side1Briefings[0][1], GameUtils.wrappedLines);
        assertEquals(1, GameLogic.activeSide);
        assertEquals(1, countUnits(1));
        // tileMap is [row][column], so this checks column 9, row 5 of the loaded map.
        assertEquals("the door of 0_2_GS", 7, GameLogic.tileMap[5][9]);
    }

    @Test
    public void aMissionAlternatesTurnsTheComputerPlaysTheGenestealersAndAWinUnlocksMissions() throws Exception {
        // Row 1 is preset so that a win can be seen raising entry 0 to 2 and opening entry 3.
        GameLogic.gridAlpha[1] = new byte[] {1, 2, 2, 0, 0, 0};
        Phone.mission(1, 0, true);
        assertEquals(0, GameLogic.activeSide);
        assertEquals(4, countUnits(1));
        // Copies every unit row before the computer's turn; a row of kind above 1 that later
        // differs in kind or position counts as moved.
        int[][] before = new int[30][];
        for (int u = 0; u < 30; u++) {
            before[u] = (int[]) Board.units[u].clone();
        }

        Phone.endTurn();
        assertEquals(1, GameLogic.activeSide);
        playComputerTurn();
        assertEquals(0, GameLogic.activeSide);
        assertEquals(2, GameLogic.turnNumber);
        boolean moved = false;
        for (int u = 0; u < 30; u++) {
            moved |= before[u][0] > 1 && (Board.units[u][0] != before[u][0] || Board.units[u][1] != before[u][1] || Board.units[u][2] != before[u][2]);
        }
        assertTrue("the genestealers moved", moved);

        key(FIRE);
        // Six kills make the end of the turn a marines' win, which shows the win briefing and
        // stores the opened mission in SpaceHulkRMS0.
        GameLogic.unitsKilled = 6;
        Phone.endTurn();
        assertSame(GameLogic.marinesWinBriefing, GameUtils.wrappedLines);
        assertEquals(2, GameLogic.gridAlpha[1][0]);
        assertEquals("the next mission opens", 1, GameLogic.gridAlpha[1][3]);
        assertEquals("and the progress is stored", 1, RecordStore.openRecordStore("SpaceHulkRMS0", false).getRecord(1)[3 + 3]);
        key(RIGHT_SOFT);
        assertFalse(GameLogic.transitioning);
    }

    @Test
    public void theGameSavedAtTheTurnContinuesWhereItWas() throws Exception {
        Phone.mission(1, 1, true);
        Phone.endTurn();
        playComputerTurn();
        // Snapshot of all 30 unit rows after the computer's turn, compared row by row once the
        // save is loaded.
        int[][] saved = new int[30][];
        for (int u = 0; u < 30; u++) {
            saved[u] = (int[]) Board.units[u].clone();
        }

        key(FIRE, RIGHT_SOFT);
        assertEquals(2, Navigator.screenId);
        key(DOWN, DOWN, DOWN, FIRE);
        assertTrue(GameLogic.hasSave);
        assertEquals(0, Resources.screen);

        // A new mission overwrites the board, so matching units afterwards can only come from the
        // save, and loading it clears hasSave.
        Phone.mission(1, 0, true);
        GameLogic.hasSave = true;
        Phone.grid(true);
        assertEquals(1, GameLogic.sideGridColumn);
        key(FIRE);
        assertEquals(2, GameLogic.turnNumber);
        for (int u = 0; u < 30; u++) {
            assertArrayEquals(saved[u], Board.units[u]);
        }
        assertFalse(GameLogic.hasSave);
    }

    @Test
    public void thePauseMenuResumesOnTheWholeGameAndLeavesTheMission() throws Exception {
        Phone.mission(1, 2, true);
        key(LEFT_SOFT);
        Phone.frames(10);
        key(RIGHT_SOFT);
        assertEquals(2, Navigator.screenId);
        assertEquals(3, Resources.screen);
        key(FIRE);
        assertEquals("resumed", 3, Navigator.screenId);
        assertEquals("the turn menu is drawn again", 0x888888, Phone.pixel(5, 95));

        // Leaving the mission asks first on screen 201, and RIGHT_SOFT confirms, landing on the
        // main menu.
        key(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals("asks first", 201, Resources.screen);
        key(RIGHT_SOFT);
        assertEquals(0, Resources.screen);
        assertEquals(2, Navigator.screenId);
    }

    @Test
    public void theUnitKeysWithNoUnitOfTheSideLeaveTheCursorFree() throws Exception {
        Phone.mission(1, 0, false);
        Phone.board("......");
        Phone.unit(1, 1, 1, 1, 0);
        GameLogic.activeSide = 1;
        GameLogic.subMode = 0;
        // 35 and 42 are the MIDP pound and star key codes; with no unit of the active side on the
        // board they select nothing and leave side 1 in play.
        key(35, 42);
        assertEquals(-1, GameLogic.selectedUnitIndex);
        assertEquals(1, GameLogic.activeSide);
    }

    @Test
    public void blipsThatNoEntryPointCanTakeAreGivenUp() throws Exception {
        Phone.mission(1, 0, false);
        // Fills every entry point except the first with a blip, so point 0 is the only place left
        // for two blips.
        for (int i = 1; i < GameLogic.spawnPointCount; i++) {
            Phone.unit(3, GameLogic.spawnPoints[i][0], GameLogic.spawnPoints[i][1], -1, 0);
        }
        GameLogic.blipsToPlace = 2;
        // Centres the view on entry point 0: tile times 24 plus half a tile, minus half the
        // 128-pixel screen, so column 5 gives 5 * 24 + 12 - 64 = 68.
        GameUtils.scrollX = GameLogic.spawnPoints[0][0] * 24 + 12 - 64;
        GameUtils.scrollY = GameLogic.spawnPoints[0][1] * 24 + 12 - 64;
        key(FIRE);
        assertEquals("the turn went on", 0, GameLogic.subMode);
    }

    @Test
    public void everyLanguageFileReadsToTheEndInTheLoader() throws Exception {
        Phone.loaded();
        Navigator.stateStartTime = 0;
        for (int language = 0; language < Navigator.languageCodes.length; language++) {
            String code = Navigator.languageCodes[language];
            assertNotNull(code, GameUtils.class.getResourceAsStream("/lang/" + code + ".lng"));
            Navigator.languageIndex = language;
            GameUtils.loadError = false;
            GameUtils.nameLoaded = false;
            // Runs the loader from step 30 until it reaches 99; a file counts as read in full when
            // no error is raised and no bytes remain in langReader.
            for (GameUtils.loadStepIndex = 30; GameUtils.loadStepIndex < 99;) {
                GameUtils.loadStep();
            }
            assertFalse(code, GameUtils.loadError);
            assertEquals(code, 0, GameUtils.langReader.available());
        }
        // Reloads language 0 so that later tests see its texts.
        Navigator.languageIndex = 0;
        GameUtils.nameLoaded = false;
        for (GameUtils.loadStepIndex = 30; GameUtils.loadStepIndex < 99;) {
            GameUtils.loadStep();
        }
        GameUtils.loadStepIndex = 101;
    }
}
