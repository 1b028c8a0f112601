/*
 * Each test plays one user job through the Phone helpers: booting, keys into the Game canvas,
 * stepped frames, and pixels read back from the off-screen frame. Game, GameAssets, GameMenu,
 * CreditsText and Engine keep their state in static fields, and that state lasts from one test to
 * the next. Several tests therefore finish by restoring values such as Game.running,
 * Game.languageIndex, GameAssets.loadStage (left at 101) or GameSetup.gameType. Record stores are
 * read back after key presses to check what the game saved.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of build 003, each as a user runs it: keys into the canvas (Game), frames painted off screen. */
public class JobsTest {

    /**
     * Counts the rows of Engine.units whose column 0 equals kind. The mission tests expect 4 units
     * of kind 1 at a mission's start.
     */
    private static int countUnits(int kind) {
        int count = 0;
        for (int u = 0; u < Engine.units.length; u++) {
            if (Engine.units[u][0] == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Settles for 80 frames, presses FIRE, then steps frames while turnSide stays 1, then settles
     * again. The cap of 4000 frames makes a computer turn that never ends fail the assertions
     * instead of hanging the test.
     */
    private static void playComputerTurn() {
        Phone.frames(80);
        key(FIRE);
        for (int i = 0; i < 4000 && CreditsText.turnSide == 1; i++) {
            Phone.frame();
        }
        Phone.frames(80);
    }

    @Test
    public void languageListMovesSelectsItsTextAndExits() throws Exception {
        Phone.boot();
        Game.state = 0;
        Game.languageIndex = 0;
        Game.running = true;
        // Five DOWN presses from index 0 end at 4, not at 0. This shows the list stops at its last
        // entry rather than wrapping, and one UP then gives 3.
        key(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("stops at the last language", 4, Game.languageIndex);
        key(UP);
        assertEquals(3, Game.languageIndex);

        // Stage 44 makes the choice reload the texts. RIGHT_SOFT plus one frame moves the loader
        // to 46, after index 3's file has filled the menu and byte 3 of record 1 in SpaceHulkRMS1.
        GameAssets.loadStage = 44;
        key(RIGHT_SOFT);
        Phone.frame();
        assertEquals(46, GameAssets.loadStage);
        assertEquals("German is read", "Spielen", GameMenu.menuItems[0][2][0]);
        assertEquals("the choice is stored", 3, RecordStore.openRecordStore("SpaceHulkRMS1", false).getRecord(1)[3]);
        GameAssets.loadStage = 101;

        Game.state = 0;
        // In state 0, LEFT_SOFT clears Game.running. The next lines set it back so later tests
        // still run.
        key(LEFT_SOFT);
        assertFalse(Game.running);
        Game.running = true;
        Game.languageIndex = 0;
    }

    @Test
    public void loadingRunsEveryStepToTheMenuThenTheGridAndAFailedStepTurnsTheBarRed() throws Exception {
        Phone.boot();
        Game.languageIndex = 0;
        GameAssets.loadStage = 0;
        GameAssets.loadError = false;
        GameAssets.langLoaded = false;
        Game.timerStart = 1;
        Game.state = 1;
        int pauses = 0;
        // The 200-frame cap turns a stalled loader into a failed assertion rather than an endless
        // loop.
        for (int frames = 0; Game.state == 1 && frames < 200; frames++) {
            Phone.frame();
            if (GameAssets.loadStage == 30) {
                assertEquals("progress bar", 0x22dd22, Phone.pixel(56, 195));
            }
            // pauses++ == 0 lets the hide/show pair fire only the first time stage 18 is seen,
            // even if the loader stays there for several frames.
            if (GameAssets.loadStage == 18 && pauses++ == 0) {
                // a pause just after the effects were registered loads them again
                Phone.screen.hideNotify();
                Phone.screen.showNotify();
            }
        }
        // With langLoaded false, loading stops at the menu (state 2) at stage 51. Setting
        // langLoaded true and state 1 again runs the rest, ending in state 3 with playMode 2.
        assertEquals("the menu once the texts are in", 2, Game.state);
        assertEquals(51, GameAssets.loadStage);
        GameAssets.langLoaded = true;
        Game.state = 1;
        for (int frames = 0; Game.state == 1 && frames < 200; frames++) {
            Phone.frame();
        }
        assertFalse(GameAssets.loadError);
        assertEquals("the effects keep their types", 28, GameAssets.marineDeathEffect);
        // Two more type-3 effects fill the table for that type, so the third createEffect returns
        // -1.
        for (int i = 0; i < 2; i++) {
            GameAssets.effects.createEffect(3, 0, 5, 2, 200, 50, 0, 100, 100, 0, 10);
        }
        assertEquals("the type table is full", -1, GameAssets.effects.createEffect(3, 0, 5, 2, 200, 50, 0, 100, 100, 0, 10));
        assertArrayEquals("a text ending in a space", new String[] {"Play"}, GameAssets.wrapText("Play "));
        assertEquals(3, Game.state);
        assertEquals(2, GameSetup.playMode);
        assertNotNull(ScrollingBackground.tileSheet);
        assertNotNull(GameAssets.clawSwipeOverlays[2]);
        assertEquals("DEFEAT", CreditsText.marineDefeatText[0]);
        assertNotNull(CreditsText.firstPersonModeTexts[1]);

        // An empty stream at stage 60 makes the next read fail. That sets loadError and paints the
        // bar pixel at (56,195) red instead of the 0x22dd22 seen mid-load.
        GameAssets.dataStream = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        GameAssets.loadStage = 60;
        Game.state = 1;
        Phone.frame();
        assertTrue(GameAssets.loadError);
        assertEquals("failed step", 0xff0000, Phone.pixel(56, 195));
        GameAssets.loadError = false;
        GameAssets.loadStage = 101;
    }

    @Test
    public void soundAndDifficultyAreKeptInTheRecordStoreHelpScrollsAndQuitAsksFirst() throws Exception {
        Phone.loaded();
        Game.state = 2;
        Game.running = true;
        GameMenu.screenId = 0;
        GameMenu.cursor = 1;
        GameSetup.difficulty = 1;
        GameAssets.musicEnabled = true;
        // From cursor 1 on screen 0, three DOWNs and FIRE open screen 1. There FIRE, DOWN, FIRE
        // change the settings, and LEFT_SOFT goes back to screen 0.
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, GameMenu.screenId);
        key(FIRE, DOWN, FIRE);
        key(LEFT_SOFT);
        assertEquals(0, GameMenu.screenId);

        // Overwriting the fields and calling loadAll shows that the key presses stored difficulty
        // 2 and sound off, since those values come back from the record store.
        GameSetup.difficulty = 0;
        GameAssets.musicEnabled = true;
        GameAssets.menu.loadAll();
        assertEquals(2, GameSetup.difficulty);
        assertFalse("the sound stays off", GameAssets.musicEnabled);
        GameAssets.musicEnabled = true;

        // Cursor 5 with two FIREs shows controlsText. Twelve DOWNs must then move the cursor past
        // its first value for the text to count as scrolled.
        GameMenu.cursor = 5;
        key(FIRE, FIRE);
        assertSame(GameMenu.controlsText, GameAssets.textLines);
        Phone.frame();
        int top = GameMenu.cursor;
        for (int i = 0; i < 12; i++) {
            key(DOWN);
        }
        assertTrue("the help text scrolled", GameMenu.cursor > top);
        key(LEFT_SOFT, LEFT_SOFT);

        // Cursor 7 opens confirm screen 200 with the game still running. LEFT_SOFT cancels to
        // screen 0, and FIRE then RIGHT_SOFT confirms, which clears running.
        GameMenu.cursor = 7;
        key(FIRE);
        assertEquals("asks first", 200, GameMenu.screenId);
        assertTrue(Game.running);
        key(LEFT_SOFT);
        assertEquals(0, GameMenu.screenId);
        key(FIRE, RIGHT_SOFT);
        assertFalse(Game.running);
        Game.running = true;
        GameSetup.difficulty = 1;
    }

    @Test
    public void theGridKeepsLockedMissionsShutShowsRowTextsAndStartsTheChosenSide() throws Exception {
        CreditsText.hasSavedGame = false;
        Phone.grid(false, true);
        // After Phone.grid, the grid being shown is the same array as progressScores.
        assertSame(CreditsText.progressScores, CreditsText.currentGrid);

        // With score cell [1][4] set to 0, RIGHT then FIRE leaves playMode at 2. The sampled pixel
        // is 8 px into the cell at column 4, row 1: x = 33 + 4*21 + 8 = 125, y = 57 + 26 + 8 = 91.
        CreditsText.currentMission = 1;
        CreditsText.currentStage = 3;
        CreditsText.progressScores[1][4] = 0;
        key(RIGHT, FIRE);
        assertEquals("locked", 2, GameSetup.playMode);
        assertEquals("a locked cell is drawn with the campaign icons", 0x323250, Phone.pixel(33 + 4 * 21 + 8, 57 + 26 + 8));

        // Stage 0 shows the row's text, sectionLines[1], instead of starting a mission; LEFT_SOFT
        // closes it.
        CreditsText.currentStage = 0;
        key(FIRE);
        assertSame(CreditsText.sectionLines[1], GameAssets.textLines);
        key(LEFT_SOFT);

        CreditsText.currentStage = 1;
        key(FIRE);
        assertEquals(0, GameSetup.playMode);
        assertEquals(4, countUnits(1));
        assertEquals("the genestealer player places reinforcements first", 1, CreditsText.turnSide);
    }

    @Test
    public void aMissionAlternatesTurnsTheComputerPlaysTheOtherSideAndAWinUnlocksMissions() throws Exception {
        // Flags for row 1 are set so the win can be seen to raise cell 1 to 2 and open cell 4 with
        // 1.
        CreditsText.progressFlags[1][1] = 1;
        CreditsText.progressFlags[1][2] = 2;
        CreditsText.progressFlags[1][3] = 2;
        CreditsText.progressFlags[1][4] = 0;
        Phone.mission(1, 1, true, false);
        assertEquals(0, CreditsText.turnSide);
        assertEquals(4, countUnits(1));
        // Each row is cloned, so the later moves in Engine.units cannot change the snapshot.
        int[][] before = new int[30][];
        for (int u = 0; u < 30; u++) {
            before[u] = (int[]) Engine.units[u].clone();
        }

        Phone.endTurn();
        assertEquals(1, CreditsText.turnSide);
        playComputerTurn();
        assertEquals(0, CreditsText.turnSide);
        assertEquals(2, CreditsText.turnNumber);
        boolean moved = false;
        for (int u = 0; u < 30; u++) {
            // Only units whose kind was above 1 count, compared on columns 0 to 2.
            moved |= before[u][0] > 1 && (Engine.units[u][0] != before[u][0] || Engine.units[u][1] != before[u][1] || Engine.units[u][2] != before[u][2]);
        }
        assertTrue("the genestealers moved", moved);

        key(FIRE);
        // Raising killCount to 6 before ending the turn ends the mission in a victory. Its
        // progress lands in byte 4 + 4 = 8 of record 1 in SpaceHulkRMS0.
        CreditsText.killCount = 6;
        Phone.endTurn();
        assertSame(CreditsText.marineVictoryText, GameAssets.textLines);
        assertEquals(2, CreditsText.progressFlags[1][1]);
        assertEquals("the next missions open", 1, CreditsText.progressFlags[1][4]);
        assertEquals("and the progress is stored", 1, RecordStore.openRecordStore("SpaceHulkRMS0", false).getRecord(1)[4 + 4]);
        key(RIGHT_SOFT);
        assertEquals(2, GameSetup.playMode);
    }

    @Test
    public void theTacticalViewDrawsUnitsAndFlamesOnTheirOwnTiles() throws Exception {
        Phone.mission(1, 1, true, false);
        // The screen centre is 104 px from the scroll origin and tiles are 40 px. For example,
        // scrollX 56 gives (56 + 104) / 40 = tile 4.
        int x = (GameAssets.scrollX + 104) / 40;
        int y = (GameAssets.scrollY + 104) / 40;
        int m = Engine.unitAt(x, y);
        assertTrue("the camera starts on a marine", m != -1);
        Engine.effectCells[0][0] = x - 1;
        Engine.effectCells[0][1] = y;
        Engine.effectCells[0][2] = 1;
        Phone.frame();
        // The unit is sampled 3 px inside its tile's top-left on screen. The flame is sampled at
        // x*40 - 37 = (x-1)*40 + 3, the same spot in the tile to the left where effect cell 0 was
        // put.
        int unit = Phone.pixel(x * 40 + 3 - GameAssets.scrollX, y * 40 + 3 - GameAssets.scrollY);
        int flame = Phone.pixel(x * 40 - 37 - GameAssets.scrollX, y * 40 + 3 - GameAssets.scrollY);
        assertTrue("a red marine", (unit >> 16) > 2 * (unit >> 8 & 255));
        assertTrue("an orange flame from the tile's corner", (flame >> 16) > 150 && (flame >> 8 & 255) > (flame & 255) && (flame >> 8 & 255) < 150);
        // Clears the effect cell so later frames draw no flame there.
        Engine.effectCells[0][0] = 0;
    }

    @Test
    public void theGameSavedAtTheTurnContinuesWhereItWas() throws Exception {
        Phone.mission(1, 2, true, false);
        Phone.endTurn();
        playComputerTurn();
        int[][] saved = new int[30][];
        for (int u = 0; u < 30; u++) {
            saved[u] = (int[]) Engine.units[u].clone();
        }

        // FIRE then RIGHT_SOFT opens the pause menu in state 2, and three DOWNs with FIRE save the
        // game.
        key(FIRE, RIGHT_SOFT);
        assertEquals(2, Game.state);
        key(DOWN, DOWN, DOWN, FIRE);
        assertTrue(CreditsText.hasSavedGame);
        assertEquals(0, GameMenu.screenId);

        // A fresh mission overwrites the units, so the comparison below can only pass if the save
        // is read back. Phone.grid with hasSavedGame puts the cursor on stage 2.
        Phone.mission(1, 1, true, false);
        CreditsText.hasSavedGame = true;
        Phone.grid(true, false);
        assertEquals(2, CreditsText.currentStage);
        key(FIRE);
        // Resuming brings back turn 2 and every unit row of the snapshot, then clears
        // hasSavedGame.
        assertEquals(2, CreditsText.turnNumber);
        for (int u = 0; u < 30; u++) {
            assertArrayEquals(saved[u], Engine.units[u]);
        }
        assertFalse(CreditsText.hasSavedGame);
    }

    @Test
    public void thePauseMenuResumesAndLeavesTheMission() throws Exception {
        Phone.mission(1, 3, true, false);
        // RIGHT_SOFT in a mission opens menu screen 3 in state 2, and FIRE goes back to state 3.
        key(RIGHT_SOFT);
        assertEquals(2, Game.state);
        assertEquals(3, GameMenu.screenId);
        key(FIRE);
        assertEquals("resumed", 3, Game.state);

        // Leaving asks first on screen 201, and RIGHT_SOFT confirms back to menu screen 0 in state
        // 2.
        key(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals("asks first", 201, GameMenu.screenId);
        key(RIGHT_SOFT);
        assertEquals(0, GameMenu.screenId);
        assertEquals(2, Game.state);
    }

    @Test
    public void aBlipSeenWhileItMovesGivesTheCursorBack() throws Exception {
        Phone.mission(1, 1, false, true);
        Engine.resetUnits();
        // Rows 3 to 7, columns 3 to 10 become 1, except row 5, columns 3 to 8, which become 0.
        for (int y = 3; y < 8; y++) {
            for (int x = 3; x < 11; x++) {
                CreditsText.terrainMap[y][x] = y == 5 && x < 9 ? 0 : 1;
            }
        }
        Engine.placeUnit(1, 4, 4, 1, new int[] {0});
        Engine.placeUnit(3, 9, 6, -1, new int[] {2});
        CreditsText.turnSide = 1;
        Engine.refreshTiles();
        CreditsText.enterCursorMode();
        // The camera is centred on tile (9,6): 9*40 + 20 - 104 = 276 and 6*40 + 20 - 104 = 156.
        GameAssets.scrollX = 9 * 40 + 20 - 104;
        GameAssets.scrollY = 6 * 40 + 20 - 104;
        key(FIRE, FIRE, UP);
        Phone.frames(20);
        key(UP);
        Phone.frames(60);
        // The unit now at (9,4) must have changed from kind 3 to kind 2.
        assertEquals("the blip was seen", 2, Engine.units[Engine.unitAt(9, 4)][0]);
        key(LEFT_SOFT);
        // LEFT_SOFT must then give requestedMenu 4, showing the cursor was handed back after the
        // unit turned kind 2 during its move.
        assertEquals("the turn menu, not the orders of the blip", 4, CreditsText.requestedMenu);
    }

    @Test
    public void theUnitKeysWithNoUnitOfTheSideLeaveTheCursorFree() throws Exception {
        Phone.mission(1, 1, false, true);
        Engine.resetUnits();
        Engine.placeUnit(1, 4, 4, 1, new int[] {0});
        CreditsText.turnSide = 1;
        Engine.refreshTiles();
        CreditsText.enterCursorMode();
        // Keys 35 and 42 must leave focusIndex at -1 and turnSide at 1 when the side has no unit
        // to pick.
        key(35, 42);
        assertEquals(-1, CreditsText.focusIndex);
        assertEquals(1, CreditsText.turnSide);
    }

    @Test
    public void blipsThatNoEntryPointCanTakeAreGivenUp() throws Exception {
        Phone.mission(1, 1, false, true);
        // A kind-3 unit is placed on every spawn point from index 1 on, leaving only point 0 free
        // while two units remain to place.
        for (int i = 1; i < CreditsText.spawnCount; i++) {
            Engine.placeUnit(3, CreditsText.spawnPoints[i][0], CreditsText.spawnPoints[i][1], -1, new int[] {0});
        }
        CreditsText.remainingUnits = 2;
        GameAssets.scrollX = CreditsText.spawnPoints[0][0] * 40 + 20 - 104;
        GameAssets.scrollY = CreditsText.spawnPoints[0][1] * 40 + 20 - 104;
        key(FIRE);
        // The camera sits on spawn point 0. After FIRE, actionMode 0 shows the turn went on
        // instead of waiting on units no point can take.
        assertEquals("the turn went on", 0, CreditsText.actionMode);
    }

    @Test
    public void theThemePlaysOnlyWhileTheSoundIsOnAndStopsForAMission() throws Exception {
        Phone.loaded();
        // Starts with no player and sound on. The first FIRE on screen 1, cursor 1 turns the sound
        // off without making a player, and the second opens and starts the theme.
        GameAssets.stopMusic();
        GameAssets.musicPlayer = null;
        GameAssets.musicEnabled = true;
        Game.state = 2;
        GameMenu.busy = false;
        GameMenu.screenId = 1;
        GameMenu.cursor = 1;
        key(FIRE);
        assertFalse(GameAssets.musicEnabled);
        assertNull("no player while the sound is off", GameAssets.musicPlayer);
        key(FIRE);
        assertNotNull("the theme was opened", GameAssets.musicPlayer);
        assertTrue("and started", GameAssets.musicStarted);

        Phone.mission(1, 1, true, false);
        assertFalse("a mission stops it", GameAssets.musicStarted);
    }

    @Test
    public void theFirstPersonMissionStartsFromTheGridFillsTheScreenPausesAndItsWinPutsAMedalOnTheGrid() throws Exception {
        Phone.loaded();
        // These flags set up the second side, game type 1 and screen 2. FIRE, DOWN, FIRE then pick
        // mode 1 with a limit of 9500 and start playMode 1.
        CreditsText.secondSideSelected = true;
        CreditsText.firstSideSelected = false;
        Gameplay.playingSecondSide = true;
        GameSetup.gameType = 1;
        GameAssets.screenManager.setScreen(2);
        Game.state = 3;
        CreditsText.currentMission = 1;
        CreditsText.currentStage = 1;
        CreditsText.progressRecords[1][1] = 0;
        key(FIRE, DOWN, FIRE);
        assertEquals(1, GameSetup.playMode);
        assertEquals("the heavy flamer", 1, Gameplay.selectedMode);
        assertEquals(9500, Gameplay.timeLimit);
        int x = Gameplay.playerX;
        int y = Gameplay.playerY;
        // UP is held for five frames before release, so the player's position must change.
        Phone.screen.keyPressed(UP);
        Phone.frames(5);
        Phone.screen.keyReleased(UP);
        assertTrue("walked", x != Gameplay.playerX || y != Gameplay.playerY);
        int[] floor = new int[1];
        // getRGB returns alpha in the top byte, so the floor colour is masked to 24 bits before
        // comparing it with the screen pixel.
        Image.createImage("/sh_floortex02_var02.png").getRGB(floor, 0, 1, 0, 0, 1, 1);
        assertTrue("the walls reach the right edge", Phone.pixel(206, 104) != (floor[0] & 0xffffff));

        key(RIGHT_SOFT);
        assertEquals("paused", 2, Game.state);
        assertEquals(3, GameMenu.screenId);
        key(FIRE);
        assertEquals(3, Game.state);
        assertTrue(Gameplay.paused);

        // Ten kills and 60 frames end the mission as a victory. The medal goes to
        // progressRecords[1][1] and to byte 18 + 17 + 4 + 1 = 40 of record 1.
        CreditsText.killCount = 10;
        Phone.frames(60);
        assertEquals(0, GameSetup.playMode);
        assertSame(CreditsText.marineVictoryText, GameAssets.textLines);
        assertEquals("the flamer's medal", 1, CreditsText.progressRecords[1][1]);
        assertEquals("stored", 1, RecordStore.openRecordStore("SpaceHulkRMS0", false).getRecord(1)[18 + 17 + 4 + 1]);
        key(RIGHT_SOFT);
        assertEquals(2, GameSetup.playMode);
        // The checked pixel is 1 px into the cell at column 1, row 1: (33 + 21 + 1, 57 + 26 + 1) =
        // (55, 84).
        assertEquals("drawn on its cell", 0xe6c83c, Phone.pixel(33 + 21 + 1, 57 + 26 + 1));
        GameSetup.gameType = 0;
    }

    @Test
    public void everyLanguageFileReadsToTheEndInTheLoader() throws Exception {
        Phone.loaded();
        Game.timerStart = 1;
        for (int language = 0; language < Game.languageCodes.length; language++) {
            String code = Game.languageCodes[language];
            assertNotNull(code, GameAssets.class.getResourceAsStream("/lang/" + code + ".lng"));
            Game.languageIndex = language;
            GameAssets.loadError = false;
            // Each language file is loaded from stage 44 to 97. It must load without error and
            // leave nothing unread in dataStream, and one more step follows before the next
            // language.
            for (GameAssets.loadStage = 44; GameAssets.loadStage < 97;) {
                GameAssets.loadNextAsset();
            }
            assertFalse(code, GameAssets.loadError);
            assertEquals(code, 0, GameAssets.dataStream.available());
            GameAssets.loadNextAsset();
        }
        Game.languageIndex = 0;
        // Reloads language 0 through stage 98 and leaves loadStage at 101, so later tests start
        // from the default texts.
        for (GameAssets.loadStage = 44; GameAssets.loadStage < 98;) {
            GameAssets.loadNextAsset();
        }
        GameAssets.loadStage = 101;
    }
}
