/*
 * Drives Board directly on small boards built by Phone, then checks moves, door breaking, blip
 * reveal and unit drawing against tileMap, Tileset.tiles and painted pixels.
 */
package com.melnobex.SpaceHulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Where 004's board differs from 001's: 48 rows, 24-pixel tiles, broken doors, the revealed blip in hand. */
public class BoardTest {

    /**
     * Calls refreshUnits while Board.busy stays set, capped at 20 calls so a move that never
     * settles cannot hang the test.
     */
    private static void finishMoves() {
        for (int i = 0; i < 20 && Board.busy; i++) {
            Board.refreshUnits();
        }
    }

    @Test
    public void theBoardEndsAfterRow47AndTheComputerWalksAlongIt() throws Exception {
        Phone.board();
        for (int x = 1; x < 8; x++) {
            GameLogic.tileMap[47][x] = 1;
        }
        // Row 48 lies past the last row, so spawning a unit there is refused.
        assertFalse(Board.spawnUnit(1, 3, 48, 0, new int[] {0}));
        Phone.unit(1, 1, 47, 1, 0);
        int g = Phone.unit(2, 6, 47, 3, 0);
        GameLogic.activeSide = 1;
        Board.startTurn();
        assertTrue(Board.commandUnit(g, true));
        finishMoves();
        // The computer's unit steps from column 6 to 5, toward the marine, along row 47.
        assertEquals(5, Board.units[g][1]);
    }

    @Test
    public void aBrokenDoorBecomesTheFloorTileThatSavedGamesRestore() throws Exception {
        Phone.board("...D.");
        int m = Phone.unit(1, 1, 1, 1, 0);
        Phone.dice(6, 1);
        assertTrue(Board.attackDoor(m, 4, 1, true, true));
        // tileMap is indexed [row][column] while Tileset.tiles is indexed [column][row], so the
        // broken door must show as floor value 1 in both.
        assertEquals(1, GameLogic.tileMap[1][4]);
        assertEquals(1, Tileset.tiles[4][1]);
        assertEquals(4, Board.destroyedDoors[0][0]);
    }

    @Test
    public void aBlipSeenWhileThePlayerMovesItGivesTheCursorBack() throws Exception {
        Phone.board("......", "......");
        Phone.unit(1, 1, 1, 1, 0);
        int b = Phone.unit(3, 1, 2, -1, 2);
        GameLogic.activeSide = 1;
        Board.startTurn();
        GameLogic.selectedUnitIndex = b;
        GameLogic.subMode = 1;
        GameUtils.keyRight = true;
        assertTrue(Board.commandUnit(b, false));
        finishMoves();
        assertTrue("seen", Board.animating);
        Board.playEvent();
        assertEquals(2, Board.units[Board.unitAt(2, 2)][0]);
        assertEquals(-1, GameLogic.selectedUnitIndex);
        assertEquals("back to the cursor", 0, GameLogic.subMode);
    }

    @Test
    public void unitsStandOnTheir24PixelTilesOfTheSheet() throws Exception {
        Phone.board("....");
        Phone.unit(1, 2, 1, 1, 0);
        GameUtils.scrollX = 0;
        GameUtils.scrollY = 0;
        Tileset.drawMap(Phone.graphics, 0, 0);
        Board.drawBoard(Phone.graphics);
        // The marine on tile column 2, row 1 covers pixels 48 to 71 across and 24 to 47 down, and
        // both corners are checked.
        assertEquals("marine", 0xc82828, Phone.pixel(48, 24));
        assertEquals(0xc82828, Phone.pixel(71, 47));
        assertEquals("floor, tile 1", 0x464650, Phone.pixel(72, 24));
        assertEquals("wall edge below, tile 22", 0x8c96aa, Phone.pixel(72, 48));
    }
}
