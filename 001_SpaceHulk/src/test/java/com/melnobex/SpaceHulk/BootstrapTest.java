package com.melnobex.SpaceHulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootstrapTest {

    private static int[][] units() {
        return Bootstrap.units;
    }

    /**
     * Capped at 20 ticks so a move that never finishes makes the following asserts fail instead of
     * hanging.
     */
    private static void finishMoves() {
        for (int i = 0; i < 20 && Bootstrap.moveActive; i++) {
            Bootstrap.tickUnits();
        }
    }

    /**
     * The marine starts with 4 points in column 8. A forward step costs 1 (4 to 3), a backward
     * step 2 (3 to 1) and a quarter turn 1 (1 to 0). Up and down are taken relative to the facing
     * in column 3.
     */
    @Test
    public void marinesMoveAndTurnForActionPointsAndWallsStopThem() throws Exception {
        Phone.board("....", "#...");
        int m = Phone.unit(1, 1, 1, 1, 0);
        MissionController.selectedUnit = m;
        assertEquals(4, units()[m][8]);

        GameAssets.keyUp = true;
        assertTrue(Bootstrap.takeAction(m, false));
        assertEquals(2, units()[m][1]);
        assertEquals(3, units()[m][8]);
        // Column 5 at -40 is the step still being played; it has to count back to 0 before the
        // unit takes another action.
        assertEquals(-40, units()[m][5]);
        GameAssets.keyUp = true;
        assertFalse("no new step while the last one plays", Bootstrap.takeAction(m, false));
        GameAssets.keyUp = false;
        finishMoves();
        assertEquals(0, units()[m][5]);

        GameAssets.keyDown = true;
        assertTrue(Bootstrap.takeAction(m, false));
        assertEquals("backwards costs two", 1, units()[m][8]);
        assertEquals(1, units()[m][1]);
        finishMoves();

        GameAssets.keyRight = true;
        assertTrue(Bootstrap.takeAction(m, false));
        assertEquals(2, units()[m][3]);
        assertEquals(0, units()[m][8]);
        GameAssets.keyUp = true;
        // Facing 2, the forward square is the wall, and with 0 points the key is refused anyway;
        // column 2 stays 1.
        assertFalse("wall below and no points left", Bootstrap.takeAction(m, false));
        assertEquals(1, units()[m][2]);

        // After initTurn the genestealer ends its left turn on 6 points, so that turn was free.
        // Its facing wraps from 0 to 3.
        int g = Phone.unit(2, 4, 2, 0, 0);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        GameAssets.keyLeft = true;
        assertTrue(Bootstrap.takeAction(g, false));
        assertEquals("a genestealer turns a quarter for free", 6, units()[g][8]);
        assertEquals(3, units()[g][3]);
        assertEquals("the marine's points are gone in the other side's turn", 0, units()[m][8]);
    }

    /**
     * mapTiles is indexed [y][x] and TileRenderer.tileMap [x][y]. Tile 6 is the open door and 7
     * the closed one; tileMap shows 8 and 7 for them, and 9 once the door is broken. Opening costs
     * one point (4 to 3).
     */
    @Test
    public void doorsOpenCloseBlockAndBreak() throws Exception {
        Phone.board(".D..D");
        int m = Phone.unit(1, 1, 1, 1, 0);
        GameAssets.keyUp = true;
        assertFalse("a closed door blocks", Bootstrap.takeAction(m, false));
        GameAssets.keyUp = false;

        GameAssets.fireHeld = true;
        assertTrue(Bootstrap.takeAction(m, false));
        assertEquals(6, MissionController.mapTiles[1][2]);
        assertEquals(8, TileRenderer.tileMap[2][1]);
        assertEquals(3, units()[m][8]);

        int g = Phone.unit(2, 2, 1, 3, 0);
        GameAssets.fireHeld = true;
        assertFalse("nothing closes on a unit", Bootstrap.takeAction(m, false));
        // Column 0 set to 0 takes the genestealer off the board so the door can close.
        Bootstrap.units[g][0] = 0;
        GameAssets.fireHeld = true;
        assertTrue(Bootstrap.takeAction(m, false));
        assertEquals(7, MissionController.mapTiles[1][2]);
        assertEquals(7, TileRenderer.tileMap[2][1]);
        GameAssets.fireHeld = true;
        Bootstrap.takeAction(m, false);

        units()[m][8] = 4;
        // With the last argument false only the target is checked and nothing is rolled. With
        // true, a roll of 3 and 4 leaves the door closed (7). A 6 turns it into floor tile 1 and
        // records one marker whose first value is the door's x, 5.
        assertTrue(Bootstrap.attackDoor(m, 5, 1, true, false));
        assertFalse("only doors are tile targets", Bootstrap.attackDoor(m, 4, 1, true, false));
        Phone.dice(3, 4);
        Bootstrap.attackDoor(m, 5, 1, true, true);
        assertEquals(7, MissionController.mapTiles[1][5]);
        Phone.dice(6, 1);
        Bootstrap.attackDoor(m, 5, 1, true, true);
        assertEquals(1, MissionController.mapTiles[1][5]);
        assertEquals(9, TileRenderer.tileMap[5][1]);
        assertEquals(1, Bootstrap.markerCount);
        assertEquals(5, Bootstrap.markers[0][0]);
    }

    @Test
    public void stormBoltersKillOnASixAndOnAFiveWhenFiringAgain() throws Exception {
        Phone.board("......", "....#.");
        int m = Phone.unit(1, 1, 1, 1, 0);
        int g = Phone.unit(2, 5, 1, 3, 0);
        int b = Phone.unit(3, 3, 2, -1, 2);
        int hidden = Phone.unit(2, 6, 2, 3, 0);
        assertTrue(Bootstrap.canAttack(m, g, true));
        assertFalse("blips are no targets", Bootstrap.canAttack(m, b, true));
        assertFalse("out of sight behind the wall", Bootstrap.canAttack(m, hidden, true));

        // A miss returns -2, costs one point (4 to 3) and leaves the target alive. The follow-up
        // shot at the same target then kills on a 5 and adds 1 to primaryProgress.
        Phone.dice(3, 4);
        assertEquals(-2, Bootstrap.resolveAttack(m, g, true));
        assertEquals(3, units()[m][8]);
        assertEquals(2, units()[g][0]);

        Phone.dice(5, 1);
        assertEquals(g, Bootstrap.resolveAttack(m, g, true));
        assertEquals(0, units()[g][0]);
        assertEquals(1, MissionController.primaryProgress);

        int next = Phone.unit(2, 5, 1, 3, 0);
        // With one point left, a kill returns the attacker's index m rather than the target's.
        units()[m][8] = 1;
        Phone.dice(6, 2);
        assertEquals("the last point spent ends the marine's go", m, Bootstrap.resolveAttack(m, next, true));
        assertFalse("no points left", Bootstrap.canAttack(m, Phone.unit(2, 4, 1, 3, 0), true));
    }

    @Test
    public void overwatchShootsMovingGenestealersAndJamsOnDoubles() throws Exception {
        Phone.board("......", "......");
        int m = Phone.unit(1, 1, 1, 1, 0);
        // Overwatch costs 2 points (4 to 2) and sets column 9.
        assertTrue(Bootstrap.takeOverwatch(m));
        assertEquals(2, units()[m][8]);
        assertEquals(1, units()[m][9]);

        int g = Phone.unit(2, 6, 1, 3, 0);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        MissionController.selectedUnit = g;
        GameAssets.keyUp = true;
        assertTrue(Bootstrap.takeAction(g, false));
        finishMoves();
        // The genestealer's step inside the marine's sight queues an event for g, and playEvent
        // rolls the overwatch shot.
        assertTrue(Bootstrap.animating);
        assertEquals(g, Bootstrap.animUnit);

        // Doubles miss, set the jam flag in column 14 and clear overwatch.
        Phone.dice(3, 3);
        Bootstrap.playEvent();
        assertEquals(2, units()[g][0]);
        assertEquals(1, units()[m][14]);
        assertEquals(0, units()[m][9]);
        assertFalse("a jammed bolter cannot fire", Bootstrap.canAttack(m, g, true));

        MissionController.activeSide = 0;
        Bootstrap.initTurn();
        // Clearing costs one point (4 to 3) and is refused when there is no jam.
        assertTrue(Bootstrap.clearJam(m));
        assertEquals(0, units()[m][14]);
        assertEquals(3, units()[m][8]);
        assertFalse(Bootstrap.clearJam(m));

        // Both marines now watch the same lane. A 6 from the first kills g, and the second shot
        // queued at g is dropped on the next tick.
        Bootstrap.takeOverwatch(m);
        int second = Phone.unit(1, 1, 2, 1, 0);
        units()[second][8] = 4;
        Bootstrap.takeOverwatch(second);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        Bootstrap.animating = false;
        GameAssets.keyUp = true;
        Bootstrap.takeAction(g, false);
        finishMoves();
        Phone.dice(6, 2);
        Bootstrap.playEvent();
        assertEquals(0, units()[g][0]);
        assertEquals(1, MissionController.primaryProgress);
        Bootstrap.animating = false;
        Bootstrap.tickUnits();
        assertFalse("the second marine's shot at the dead genestealer is dropped", Bootstrap.animating);
    }

    @Test
    public void assaultIsWonByTheHigherDieAndOnlyAFacingDefenderStrikesBack() throws Exception {
        Phone.board("....");
        int m = Phone.unit(1, 1, 1, 1, 1);
        int g = Phone.unit(2, 2, 1, 3, 0);
        assertTrue(Bootstrap.canAttack(m, g, false));
        assertFalse("not adjacent", Bootstrap.canAttack(m, Phone.unit(2, 4, 1, 3, 0), false));

        // The attacker's dice come first, then the defender's. The sergeant rolls one die plus 1
        // (4+1=5) against the genestealer's best of 2, 5 and 3; the tie returns -2 and nobody
        // dies. Next, 2+1=3 loses to 6 and the attacker dies.
        Phone.dice(4, 2, 5, 3);
        assertEquals("sergeant 4+1 ties the best of three", -2, Bootstrap.resolveAttack(m, g, false));
        assertEquals(2, units()[g][0]);

        Phone.dice(2, 1, 6, 1);
        assertEquals("the facing genestealer kills the attacker", m, Bootstrap.resolveAttack(m, g, false));
        assertEquals(0, units()[m][0]);

        int back = Phone.unit(1, 1, 1, 1, 0);
        units()[g][3] = 1;
        // A genestealer facing away does not strike back even with 6, 6, 6. It only turns to face
        // the attacker (1 to 3).
        Phone.dice(1, 6, 6, 6);
        Bootstrap.resolveAttack(back, g, false);
        assertEquals("turned away, it only turns to face", 3, units()[g][3]);
        assertEquals(1, units()[back][0]);

        MissionController.activeSide = 0;
        Bootstrap.initTurn();
        Bootstrap.takeGuard(back);
        assertEquals("guard", 1, units()[back][11]);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        // The genestealer's best of 3, 1 and 1 is 3. The guarding marine's 2 loses, but its
        // re-roll of 4 wins.
        Phone.dice(3, 1, 1, 2, 4);
        Bootstrap.resolveAttack(g, back, false);
        assertEquals("the guard re-roll wins", 0, units()[g][0]);
    }

    @Test
    public void blipsTurnIntoTheirGenestealersWhenSeenOrWhenTheyChoose() throws Exception {
        Phone.board(".......", "......#");
        Phone.unit(1, 1, 1, 1, 0);
        int seen = Phone.unit(3, 5, 1, -1, 2);
        int behind = Phone.unit(3, 1, 2, -1, 3);
        // startAnim picks the blip in the marine's arc, and playEvent turns it into two
        // genestealers facing the marine. The blip behind the wall stays kind 3 until revealBlip.
        Bootstrap.startAnim();
        assertTrue(Bootstrap.animating);
        assertEquals(seen, Bootstrap.animUnit);
        Bootstrap.playEvent();
        assertEquals(2, units()[Bootstrap.unitAt(5, 1)][0]);
        assertEquals(2, units()[Bootstrap.unitAt(6, 1)][0]);
        assertEquals("faces the marine", 3, units()[Bootstrap.unitAt(5, 1)][3]);
        assertEquals("out of the marine's arc", 3, units()[behind][0]);

        Bootstrap.revealBlip(behind, true);
        assertEquals(2, units()[Bootstrap.unitAt(1, 2)][0]);
        assertEquals(2, units()[Bootstrap.unitAt(2, 2)][0]);

        // A blip whose last value is 0 reveals nothing: its square ends up empty.
        int empty = Phone.unit(3, 4, 2, -1, 0);
        Bootstrap.revealBlip(empty, true);
        assertEquals(-1, Bootstrap.unitAt(4, 2));
    }

    @Test
    public void theHeavyFlamerBurnsTilesUntilTheEndOfTheRound() throws Exception {
        Phone.board("......", "...#..");
        // A last value of 2 gives a flamer marine, with column 25 set to 1. Aiming costs 2 points
        // (4 to 2) and leaves column 15 at 5.
        int f = Phone.unit(1, 1, 1, 1, 2);
        int g = Phone.unit(2, 4, 1, 3, 0);
        MissionController.reinforcements = new int[][] {{5, 1}, {6, 2}};
        assertEquals(1, units()[f][25]);
        assertTrue(Bootstrap.canUseFlamer(f, false));
        assertFalse("not behind the wall", Bootstrap.flamerReaches(f, 5, 2));
        assertTrue(Bootstrap.flamerReaches(f, 4, 1));
        assertTrue(Bootstrap.aimFlamer(f, false, 4, 1));
        assertEquals(2, units()[f][8]);
        assertEquals(5, units()[f][15]);

        // A roll of 2 kills the genestealer on (4,1). The entry point (5,1) inside the blast has
        // its x zeroed and tertiaryProgress rises to 1, while (6,2) outside is kept. Burning
        // squares stay blocked until endRound.
        Phone.dice(2);
        Bootstrap.fireFlamer(f, 4, 1);
        assertEquals(0, units()[g][0]);
        assertEquals(1, MissionController.primaryProgress);
        assertEquals(0, MissionController.reinforcements[0][0]);
        assertEquals(6, MissionController.reinforcements[1][0]);
        assertEquals(1, MissionController.tertiaryProgress);
        assertFalse("burning", Bootstrap.isFree(3, 1));
        assertTrue(Bootstrap.isFree(2, 1));

        Bootstrap.endRound();
        assertTrue("burnt out", Bootstrap.isFree(3, 1));
        units()[f][15] = 0;
        assertFalse("no fuel", Bootstrap.canUseFlamer(f, false));
    }

    @Test
    public void theComputerGenestealerClosesInAndAttacks() throws Exception {
        Phone.board("..D..");
        int m = Phone.unit(1, 1, 1, 1, 0);
        int g = Phone.unit(2, 5, 1, 0, 0);
        MissionController.activeSide = 1;
        Bootstrap.initTurn();
        // Capped at 10 actions. The computer opens the closed door at x=3 on its way to x=2, next
        // to the marine.
        for (int i = 0; i < 10 && units()[g][1] > 2; i++) {
            assertTrue(Bootstrap.takeAction(g, true));
            finishMoves();
        }
        assertEquals("opened the door on the way", 6, MissionController.mapTiles[1][3]);
        assertEquals(2, units()[g][1]);
        // Genestealer 1, 6, 1 against the marine's 1: the 6 kills.
        Phone.dice(1, 6, 1, 1);
        assertTrue(Bootstrap.takeAction(g, true));
        assertEquals(0, units()[m][0]);
        assertFalse(Bootstrap.takeAction(-1, true));
    }

    @Test
    public void theComputerMarineShootsWhatItSeesThenRecoversTheCat() throws Exception {
        Phone.board(".....", ".....");
        int m = Phone.unit(1, 1, 1, 1, 0);
        int g = Phone.unit(2, 5, 1, 3, 0);
        Phone.dice(6, 1);
        assertTrue(Bootstrap.takeAction(m, true));
        assertEquals(0, units()[g][0]);

        // With missionLimits[3] at 1 the marine, after its kill, walks to the cat (kind 4).
        // Picking it up sets the cat's kind to 0 and tertiaryProgress to 1.
        MissionController.missionLimits[3] = 1;
        int cat = Phone.unit(4, 3, 2, 2, 0);
        units()[m][8] = 4;
        for (int i = 0; i < 6 && units()[cat][0] == 4; i++) {
            assertTrue(Bootstrap.takeAction(m, true));
            finishMoves();
        }
        assertEquals(0, units()[cat][0]);
        assertEquals(1, MissionController.tertiaryProgress);
    }

    @Test
    public void checkVictoryWeighsMarinesObjectivesAndTheFlamer() throws Exception {
        Phone.board(".....");
        int a = Phone.unit(1, 1, 1, 1, 0);
        int b = Phone.unit(1, 2, 1, 1, 2);
        MissionController.missionLimits[0] = 1;
        MissionController.missionLimits[2] = 2;
        assertFalse(MissionController.checkVictory(1));
        assertFalse(MissionController.checkVictory(0));
        MissionController.primaryProgress = 2;
        assertTrue(MissionController.checkVictory(0));
        assertTrue(MissionController.reinforcementsFlag);

        MissionController.reinforcements = new int[][] {{4, 1}};
        assertFalse("an objective square is left", MissionController.checkVictory(0));
        Bootstrap.units[a][0] = 0;
        assertFalse("the flamer lives", MissionController.checkVictory(1));
        Bootstrap.units[b][0] = 0;
        assertTrue(MissionController.checkVictory(1));
        assertFalse(MissionController.reinforcementsFlag);
    }
}
