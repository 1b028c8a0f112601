/*
 * Tests the first-person rules by driving RaycastEngine's static state directly. Each test builds
 * a small board and its units through Phone, places the player with start, then sets MenuView key
 * flags and steps MenuView.billboardStore.update one frame at a time. It then checks the player's
 * fixed-point position, terrain codes, unit slots, kill counts and the end state. All of this
 * state is static and shared, so every test rebuilds the board and restarts before it acts.
 */
package com.melnobex.SpaceHulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first-person rules on small boards, one frame at a time. */
public class RaycastEngineTest {

    /** The player at (col, row) facing the given way, a minute on the clock, no one arriving. */
    private static void start(boolean marine, int mode, int col, int row, int angle) {
        // State 1 is the value frames checks to keep stepping; any other value stops its loop.
        GameStateController.state = 1;
        RaycastEngine.playerIsMarine = marine;
        RaycastEngine.selectedMode = mode;
        RaycastEngine.placeUnits();
        // Positions are 16.16 fixed point with 64 world units per tile. The column maps to its
        // tile centre and the row is flipped, so col 1, row 3 gives x = 96 << 16 and y = (61 * 64
        // - 32) << 16 = 3872 << 16.
        RaycastEngine.playerX = col * 64 + 32 << 16;
        RaycastEngine.playerY = (64 - row) * 64 - 32 << 16;
        RaycastEngine.viewAngle = angle;
        RaycastEngine.walkSpeed = 12;
        RaycastEngine.difficulty = 1;
        RaycastEngine.targetScore = 9000;
        RaycastEngine.eventDelay = 999;
        RaycastEngine.startTime = System.currentTimeMillis();
        RaycastEngine.lastUpdateTime = RaycastEngine.startTime;
        RaycastEngine.endTime = RaycastEngine.startTime + 60000;
        RaycastEngine.clockRunning = true;
        RaycastEngine.gameOver = false;
        RaycastEngine.completed = false;
        RaycastEngine.missionWon = false;
        RaycastEngine.messageId = -1;
        RaycastEngine.endDelay = 3;
        SystemUtil.reservePoints = 100;
    }

    private static void frames(int count) {
        // Stops early once the state leaves 1, so frames asked for after the game has ended run no
        // update.
        for (int i = 0; i < count && GameStateController.state == 1; i++) {
            MenuView.billboardStore.update();
        }
    }

    private static void fire() {
        MenuView.keyFire = true;
        frames(1);
    }

    @Test
    public void wallsAndClosedDoorsStopThePlayer() throws Exception {
        // Column 2 of row 3 is 'D', so terrainMap[3][2] starts as the closed-door code 7. Every
        // cell outside the three rows stays 0, a wall.
        Phone.board(".", ".", ".D.");
        start(true, 2, 1, 3, 0);
        MenuView.keyUp = true;
        frames(40);
        MenuView.keyUp = false;
        // Shifting by 22 drops the 16 fraction bits and divides by 64, giving the flipped tile
        // row; 63 minus it is the board row. A result of 1 means the player walked from row 3 to
        // row 1 and stopped against the zero row above.
        assertEquals("at the wall's foot", 1, 63 - (RaycastEngine.playerY >> 22));
        assertEquals(1 * 64 + 32 << 16, RaycastEngine.playerX);

        RaycastEngine.playerY = (64 - 3) * 64 - 32 << 16;
        RaycastEngine.viewAngle = 1024;
        MenuView.keyRight = true;
        frames(1);
        MenuView.keyRight = false;
        // One frame with the right key turns the view by 64 angle units.
        assertEquals("turned right", 1088, RaycastEngine.viewAngle);
        RaycastEngine.viewAngle = 1024;
        MenuView.keyUp = true;
        frames(20);
        MenuView.keyUp = false;
        // Still in column 1: the door at column 2 blocks the walk even after 20 frames.
        assertEquals("the door stops him", 1, RaycastEngine.playerX >> 22);
        fire();
        // Firing at the door changes its code from 7 to 6, the open-door character in Phone.board.
        assertEquals("fire opens it", 6, MissionState.terrainMap[3][2]);
    }

    @Test
    public void theBolterKillsWhatIsInItsSightsAndNothingBehindAWall() throws Exception {
        Phone.board("......", "#.....");
        int g = Phone.unit(2, 5, 1, 3, 0);
        int hidden = Phone.unit(2, 1, 2, 0, 0);
        start(true, 2, 1, 1, 1024);
        fire();
        // A killed unit's slot has its kind field cleared to 0.
        assertEquals(0, SystemUtil.units[g][0]);
        assertEquals(1, MissionState.killCount);
        RaycastEngine.viewAngle = 2048;
        for (int i = 0; i < 20; i++) {
            fire();
        }
        // Kind 2 is still in the hidden unit's slot after twenty shots.
        assertEquals("behind the wall", 2, SystemUtil.units[hidden][0]);
    }

    @Test
    public void theFlamerBurnsAllCloseInFrontAndTheClawsOnlyTheNextOne() throws Exception {
        Phone.board("......");
        Phone.unit(2, 2, 1, 3, 0);
        Phone.unit(2, 3, 1, 3, 0);
        int far = Phone.unit(2, 6, 1, 3, 0);
        start(true, 1, 1, 1, 1024);
        fire();
        // Mode 1 kills both units in columns 2 and 3 with one shot, while the unit in column 6
        // survives.
        assertEquals(2, MissionState.killCount);
        assertEquals("out of reach", 2, SystemUtil.units[far][0]);

        Phone.board("......");
        Phone.unit(1, 2, 1, 3, 0);
        Phone.unit(1, 3, 1, 3, 0);
        // The same layout, with the player on the other side in mode 2, loses only the nearer
        // unit.
        start(false, 2, 1, 1, 1024);
        fire();
        assertEquals(1, MissionState.killCount);
    }

    @Test
    public void genestealersCloseInAndStrikeAndTheLastBlowLoses() throws Exception {
        Phone.board(".....");
        int g = Phone.unit(2, 4, 1, 3, 0);
        start(true, 2, 1, 1, 2048);
        // Twelve rolls of six; after those, Phone.dice yields a one for every draw.
        Phone.dice(6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6);
        frames(60);
        // Field 1 is the unit's column: it has moved from 4 to 2, next to the player in column 1.
        assertEquals("beside the player", 2, SystemUtil.units[g][1]);
        assertTrue("struck", SystemUtil.reservePoints < 100);

        // With only 10 points left, one more strike at six ends the game as a loss.
        SystemUtil.reservePoints = 10;
        Phone.dice(6);
        frames(30);
        assertTrue(RaycastEngine.gameOver);
        assertFalse(RaycastEngine.missionWon);
    }

    @Test
    public void theClockRunningOutLosesWithoutAMedal() throws Exception {
        Phone.board("...");
        start(true, 2, 1, 1, 0);
        MissionState.selectedRow = 1;
        MissionState.selectedCol = 2;
        MissionState.flagsGridA[1][2] = 0;
        // An end time already past lets the first frames run the clock out.
        RaycastEngine.endTime = RaycastEngine.startTime - 1;
        frames(60);
        assertEquals("the result", 0, GameStateController.state);
        assertSame(MissionState.marineDefeatSlide, MenuView.wrappedLines);
        // The grid cell of the selected square keeps 0, so no result was recorded for it.
        assertEquals(0, MissionState.flagsGridA[1][2]);
    }
}
