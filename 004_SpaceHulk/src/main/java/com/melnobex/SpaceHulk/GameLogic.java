/*
 * Runs one session of a two-sided, turn-based tile game on a 128-pixel-square screen, from mission
 * selection through play to a result screen and a stored save. On the selection grid, handleInput
 * and drawGrid move over gridAlpha or gridBeta, and choosing an open cell calls loadLevel.
 * loadLevel parses a mission resource through loadMission, builds tile graphics in buildTileMap,
 * places marines and blips, and starts the first phase with nextPhase. Each frame updateGame
 * advances the commandMode/subMode state machine and render draws the matching screen. nextPhase
 * checks for a win, swaps activeSide and packs the save buffer, which writeSave and readSave move
 * to and from a record store; all of this state is static and shared with Board, GameUtils,
 * Tileset and Resources.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so there is a single game state. Methods pass data through these fields
 * rather than parameters, which makes the order in which updateGame and render read and clear them
 * each frame significant.
 */
public final class GameLogic {
    /**
     * Set by loadLevel, and cleared by selectSideGrid or by confirming the result screen
     * (commandMode 8) in updateGame.
     */
    public static boolean transitioning = false;
    public static int difficulty = 1;
    /**
     * Menu offset seen by the last full game-view repaint. Setting it to -1 forces the next frame
     * to repaint, and chooseAction and nextPhase rely on this.
     */
    private static int lastMenuY;
    /**
     * Menu cursor at the last repaint. render pairs it with lastMenuY to skip frames where the
     * open menu has not changed; -1 forces a repaint.
     */
    public static int lastMenuCursor;
    /**
     * Grid cell of the saved game. selectSideGrid copies it into sideGridCursor and sideGridColumn
     * when hasSave is set; -1 matches no cell.
     */
    public static int savedRow = -1;
    public static int savedCol = -1;
    /**
     * Mode the save belongs to: savedHotSeat marks two human players, otherwise savedSide1 tells
     * whether playerSide1 was set. loadLevel and drawGrid treat a save as matching only when these
     * agree with the current player flags and the cell also matches.
     */
    public static boolean savedHotSeat = false;
    public static boolean savedSide1 = false;
    /**
     * Cleared by loadLevel once the save has been restored, so a matching save is applied at most
     * once. While it is set, selectSideGrid leaves the saved mode flags untouched.
     */
    public static boolean hasSave = false;
    /**
     * Selected grid row and column. Row 0 loads tutorial files and sets tutorialMode; other rows
     * load numbered missions.
     */
    public static int sideGridCursor = 0;
    public static int sideGridColumn = 0;
    /**
     * Cell drawn by the last drawGrid call. Setting either value to -1 makes drawGrid repaint on
     * its next call.
     */
    public static int lastDrawRow = 0;
    public static int lastDrawCol = 0;
    /**
     * Toggled with the back key on the turn briefing screen when a mission has kill or exit goals.
     * When false, render shows goal progress instead of the briefing text.
     */
    public static boolean showBriefing;
    /**
     * Points at gridAlpha or gridBeta, as chosen by selectSideGrid. Cell values are 0 locked, 1
     * playable and 2 completed: drawGrid dims 0 cells and outlines 2 cells, and handleInput loads
     * only non-zero cells.
     */
    public static byte[][] activeGrid;
    /**
     * Row 0 holds tutorial cells and row 1 the campaign. gridAlpha has three tutorial cells and
     * gridBeta two, and both start with the first three campaign cells open; unlockLevels opens
     * later cells as earlier ones reach 2.
     */
    public static byte[][] gridAlpha = { { 1, 1, 1 }, { 1, 1, 1, 0, 0, 0 } };
    public static byte[][] gridBeta = { { 1, 1 }, { 1, 1, 1, 0, 0, 0 } };
    /**
     * Text centred on the end-turn confirmation screen (commandMode 5).
     */
    public static String message;
    public static String[] reinforceLines;
    public static String turnLabel;
    public static String killsLabel;
    public static String escapedLabel;
    public static String actionPointsLabel;
    public static String commandPointsLabel;
    /**
     * Indexed by the value passed to showHint. missionTitles is indexed by grid row, and
     * missionSubtitles by row and then column.
     */
    public static String[][] hintLines;
    public static String[] missionTitles;
    public static String[][] missionSubtitles;
    /**
     * Result texts chosen by showResult: pass or fail for a tutorial, otherwise the text for the
     * side given by marinesWon.
     */
    public static String[] successBriefing;
    public static String[] failureBriefing;
    public static String[] marinesWinBriefing;
    public static String[] stealersWinBriefing;
    /**
     * Star presses counted on the selection grid. It resets to 0 when the tenth press unlocks the
     * cells.
     */
    private static int unlockTaps = 0;
    /**
     * Lowest row the grid cursor may reach. The value 1 hides the tutorial row when both player
     * flags or neither of them is set.
     */
    private static int firstRow;
    private static int drawRow;
    private static int drawCol;
    /**
     * Drives the grid cursor colour. The green channel steps by one per repaint between 100 and
     * 255 and reverses at each end.
     */
    private static boolean pulseRising = false;
    private static int pulseShade = 255;
    /**
     * Frame counter for objective markers. render increments it on each game-view frame, draws
     * markers while it exceeds 10 and resets it to 0 after it reaches 21, so markers are hidden
     * for 10 frames and then shown for 11.
     */
    public static int markerBlink = 0;
    /**
     * Tiles (x, y) that must each hold a unit for side 0 to win. Only the first goalCount entries
     * are used, and buildTileMap resets the count to 0; there are four slots.
     */
    public static int[][] goalTiles = new int[4][2];
    public static int goalCount;
    /**
     * Tile pairs (x, y) read from the mission, or null when it has none. render crosses out
     * entries whose x is not -1, and checkWinCondition lets side 0 win only once every entry's x
     * is 0.
     */
    public static int[][] markedTiles;
    /**
     * Tiles with mission code 10, up to four. Unused slots hold -1 so render skips them.
     */
    public static int[][] dangerTiles = new int[4][2];
    public static int dangerCount;
    /**
     * When an override is set, the exit state decides the win outright: exitBlocked denies the win
     * and a clear exit grants it. side1Override applies to side 1 and side0Override to side 0;
     * buildTileMap clears all three for each mission.
     */
    public static boolean side1Override;
    public static boolean side0Override;
    public static boolean exitBlocked;
    /**
     * Tile of the scripted exit, set only for the sixth campaign mission.
     */
    public static int exitX;
    public static int exitY;
    /**
     * Values read from the mission resource. The shown code treats index 0 as a surviving-marine
     * threshold, 1 as required exits, 2 as required kills, 3 as required objectives, 4 as a turn
     * limit, 6 as blips per side-1 phase and 8 as the starting side. A 0 marks the goal as absent.
     */
    public static int[] missionParams = new int[20];
    /**
     * Set by checkWinCondition when side 0 wins and cleared when side 1 wins; showResult picks the
     * result text from it.
     */
    public static boolean marinesWon;
    public static int unitsKilled;
    public static int marinesExited;
    public static int objectivesDone;
    /**
     * Indexed by grid row and then column. nextPhase and loadLevel put the entry for the side
     * about to play into GameUtils.wrappedLines.
     */
    public static String[][][] side0Briefings;
    public static String[][][] side1Briefings;
    /**
     * Indexed by action id from menuActionTable, giving the lines drawn for the highlighted menu
     * entry.
     */
    public static String[][] menuLabels;
    /**
     * Side whose phase is running, 0 or 1. startSide comes from missionParams[8] and decides when
     * a full round has passed.
     */
    public static int activeSide;
    public static int startSide;
    public static int turnNumber;
    /**
     * Set by loadLevel for row 0. A tutorial ends after a single phase, and the automated branch
     * of updateGame never runs in it.
     */
    public static boolean tutorialMode;
    public static boolean tutorialPassed;
    /**
     * When true, updateGame plays side 0 automatically. playerSide1 likewise makes side 1
     * automatic and places side-1 blips at random. Both false means two humans take turns, and
     * both true lets the briefing and end-turn screens advance without a key press.
     */
    public static boolean playerSide2;
    public static boolean playerSide1;
    /**
     * Unit the automated side is working on. unitChosen keeps it across frames until
     * Board.commandUnit reports it can no longer act.
     */
    public static int selectedUnit;
    public static boolean unitChosen;
    /**
     * Top-level state: 0 automated side acting, 1 turn briefing, 2 free cursor, 3 moving a
     * selected unit, 4 action menu open, 5 end-turn confirmation, 8 result screen. updateGame
     * dispatches on it and render picks its screen from it.
     */
    private static int commandMode;
    /**
     * Refines commandMode 2: 0 is the free cursor, 1 is choosing a target for movingUnit, and 2 is
     * placing side-1 blips on entry tiles.
     */
    public static int subMode;
    /**
     * Mission tile codes indexed [row][column], that is [y][x], whereas Tileset.tiles is indexed
     * [x][y]. Code 5 marks entry points, and codes 2 to 4 mark marine starts.
     */
    public static int[][] tileMap = new int[48][64];
    /**
     * Byte triples read by loadMission, up to 50 rows.
     */
    public static int[][] unitSpawnTable = new int[50][3];
    /**
     * Entry tiles (x, y) for side-1 blips, collected from code-5 tiles. nextPhase can add two more
     * in a scripted mission, so the 30 slots bound both sources together.
     */
    public static int[][] spawnPoints = new int[30][2];
    public static int spawnPointCount;
    /**
     * Entry point the camera shows while a human places blips. Star and pound step it with
     * wrap-around.
     */
    public static int spawnCursor;
    /**
     * Blips still owed this phase. It is taken from missionParams[6] and decremented once per
     * successful spawn.
     */
    public static int blipsToPlace;
    /**
     * Each row is a menu whose index is the id given to openMenu or chooseAction, and each entry
     * is an action id. updateGame acts on the id under dialogCursor, and render draws one 10-pixel
     * button per entry and labels it from menuLabels. Menus 0, 4 and 5 are general menus; 1, 2, 3,
     * 6 and 7 act on the selected unit.
     */
    public static int[][] menuActionTable = { { 2, 7, 11, 0 }, { 3, 5, 12, 8, 2 }, { 3, 9, 12, 2 }, { 3, 14, 12, 10, 2 },
            { 2, 11, 1 }, { 2, 11 }, { 4, 6, 2 }, { 4, 13, 2 } };
    /**
     * Menu currently on screen. render copies requestedMenu into it only once the old menu has
     * slid fully off, and resets dialogCursor at that moment.
     */
    public static int menuIndex;
    public static int requestedMenu;
    public static int dialogCursor;
    /**
     * menuOffsetY is the top edge of the menu column. At 128 the menu is hidden below the screen;
     * smaller values show part or all of it.
     */
    public static int menuOffsetX = 0;
    public static int menuOffsetY = 128;
    /**
     * Hint being faded out, or -1 for none. hintFade is its brightness, starting at 255.
     */
    private static int hintIndex = -1;
    private static int hintFade = 0;
    /**
     * Tile under the screen centre, recomputed on each free-cursor frame. The map overview and
     * unit commands also write to it.
     */
    public static int cursorTileX;
    public static int cursorTileY;
    /**
     * Unit the human's menu acts on, or -1 for none; drawUnitInfo shows its action points.
     */
    public static int selectedUnitIndex;
    /**
     * Unit whose target is being picked in subMode 1. It is kept when selectedUnitIndex is
     * cleared, so targeting can return to that unit's menu.
     */
    public static int movingUnit;
    /**
     * Crosshair colour flags. render reads and clears them on every free-cursor frame, so
     * updateGame must set them again each frame for a colour to persist.
     */
    public static boolean highlightSide0 = false;
    public static boolean highlightSide1 = false;
    public static boolean targetValid = false;
    /**
     * Passed to Board's attack calls: true for action 5 and flamer targeting, false for actions 6
     * and 12. chainMode switches subMode 1 to flamer targeting.
     */
    public static boolean moveMode;
    public static boolean chainMode;
    public static boolean chainConfirmed;
    /**
     * While the map overview is open, updateGame only watches for back. mapDrawn becomes true
     * after one normal frame is drawn, and mapFinished after the overview is drawn, so the
     * overview is painted once and then left on screen.
     */
    public static boolean showingMap;
    public static boolean mapDrawn;
    public static boolean mapFinished;
    /**
     * Map overview geometry: frame size in tiles, current drawing cell, unit under the current
     * tile, and pixels per tile.
     */
    public static int mapFrameW;
    public static int mapFrameH;
    public static int mapDrawX;
    public static int mapDrawY;
    public static int mapElemId;
    public static int mapScaleDiv;
    /**
     * Unit under the cursor, or the unit the camera starts on; -1 when none.
     */
    private static int hoverUnit;
    /**
     * True during the extra side-1 placement phase before side 0's first turn. The next nextPhase
     * clears it instead of advancing turnNumber.
     */
    private static boolean reinforcing;
    private static int spawnPick;
    private static int spawnTries;
    /**
     * Pixels per frame, indexed by cursorDx and cursorDy. Index 5 is the resting value 0; lower
     * indices move left or up and higher ones right or down, by up to 6 pixels.
     */
    public static int[] scrollSteps = { -6, -5, -4, -3, -2, 0, 2, 3, 4, 5, 6 };
    public static int cursorDx = 5;
    public static int cursorDy = 5;
    /**
     * Consecutive frames in which the automated side found nothing to command. After 31 it enables
     * command points once for side 0, otherwise it ends the phase.
     */
    public static int attackTimer = 0;
    /**
     * Screen position of the marker or effect being drawn: tile position times tile size, minus
     * the scroll.
     */
    public static int markerX;
    public static int markerY;
    /**
     * Bounds of the non-empty mission tiles, computed by buildTileMap. The maxima carry a 5-tile
     * margin; scrolling is clamped to it and the map overview trims 4 of it.
     */
    private static int maxTileX;
    private static int maxTileY;
    private static int minTileX;
    private static int minTileY;
    /**
     * Resource stream and reader used by loadMission; both are closed after a complete read.
     */
    public static InputStream missionStream;
    public static DataInputStream missionData;
    private static int shownActionPoints;
    /**
     * Save image. packSave fills it at the end of every nextPhase, writeSave stores all 5200 bytes
     * as one record, and readSave reloads it; bufferPos walks through it in both directions.
     */
    private static byte[] buffer = new byte[5200];
    private static int bufferPos;
    /**
     * Coordinate pair being decoded from the save, where -1 in x ends a list. Byte storage works
     * because tile coordinates stay below 64.
     */
    private static byte savedX;
    private static byte savedY;
    /**
     * Record store handle, opened and closed within each save call.
     */
    private static RecordStore rs;
    /**
     * Scratch values for writeInt and readInt.
     */
    private static byte packedByte;
    private static int byte0;
    private static int byte1;
    private static int byte2;
    private static int byte3;
    // each entry: type, x, y, placed flag
    private static int[][] marineStarts = new int[10][4];
    private static int marineStartCount = 0;
    /**
     * Working state for placeMarines: chainX and chainY hold the last marine placed, chainFound
     * tells whether a new chain was started, and chainGrowing whether the last pass extended it.
     */
    private static int startScan;
    private static int startReset;
    private static int chainX;
    private static int chainY;
    private static boolean chainFound;
    private static boolean chainGrowing;

    /**
     * Prepares the selection grid for the current player flags. It chooses the grid, records the
     * save mode when there is no save, sets the reachable rows, and puts the cursor on the saved
     * cell if one exists.
     */
    public static final void selectSideGrid() {
        // The -1 values make the next drawGrid call repaint even if the cursor cell is unchanged.
        lastDrawRow = -1;
        lastDrawCol = -1;
        transitioning = false;
        // Two human players (neither flag set) also use gridAlpha. The save-mode flags are written
        // only when no save exists, so an existing save keeps the mode it was made in for the
        // matching test.
        if (playerSide1) {
            activeGrid = gridAlpha;
            if (!hasSave) {
                savedSide1 = true;
                savedHotSeat = false;
            }
        } else if (playerSide2) {
            activeGrid = gridBeta;
            if (!hasSave) {
                savedSide1 = false;
                savedHotSeat = false;
            }
        } else {
            activeGrid = gridAlpha;
            if (!hasSave) {
                savedHotSeat = true;
            }
        }
        // The tutorial row is hidden in hot-seat and fully automated play. For example, a hot-seat
        // session whose cursor was on row 0 moves to row 1.
        if ((playerSide2 && playerSide1) || (!playerSide2 && !playerSide1)) {
            firstRow = 1;
            if (sideGridCursor < firstRow) {
                sideGridCursor = firstRow;
            }
        } else {
            firstRow = 0;
        }
        // A saved position replaces the current cursor, even when it points at a row that firstRow
        // excludes.
        if (hasSave) {
            sideGridCursor = savedRow;
            sideGridColumn = savedCol;
        }
        // Neither flag set means row 0 is out of reach, so a saved row-0 position is moved to the
        // first campaign cell.
        if (!playerSide2 && !playerSide1 && sideGridCursor == 0) {
            sideGridCursor = 1;
            sideGridColumn = 0;
        }
    }

    /**
     * Handles input on the selection grid: a hidden star-key unlock, back to the previous screen,
     * one arrow step per frame, and fire or select to start the highlighted open mission.
     */
    public static final void handleInput() {
        if (GameUtils.keyStar) {
            GameUtils.keyStar = false;
            unlockTaps++;
            // ten presses unlock every mission
            if (unlockTaps > 9) {
                unlockTaps = 0;
                lastDrawRow = -1;
                // Only locked cells become 1. Completed cells keep their 2, so their outlines and
                // the unlockLevels rule still see them, and the -1 forces drawGrid to repaint.
                for (int i = 0; i < gridAlpha.length; i++) {
                    for (int j = 0; j < gridAlpha[i].length; j++) {
                        if (gridAlpha[i][j] == 0) {
                            gridAlpha[i][j] = 1;
                        }
                    }
                }
                for (int i = 0; i < gridBeta.length; i++) {
                    for (int j = 0; j < gridBeta[i].length; j++) {
                        if (gridBeta[i][j] == 0) {
                            gridBeta[i][j] = 1;
                        }
                    }
                }
            }
        }
        // Back leaves the grid, restoring Resources.cursor from savedCursor and switching
        // Navigator.screenId to 2.
        if (GameUtils.consumeBackKey()) {
            Resources.drawnCursor = -1;
            Resources.screen = 0;
            Resources.cursor = Resources.savedCursor;
            Navigator.screenId = 2;
            return;
        }
        // Because of ||, consumeSelectKey is evaluated only when keyFire is false. Each arrow flag
        // is cleared once handled, so holding a key does not repeat the step.
        if (!(GameUtils.keyFire || GameUtils.consumeSelectKey())) {
            if (GameUtils.keyUp) {
                GameUtils.keyUp = false;
                // Up stops at firstRow, so a hidden tutorial row cannot be entered.
                if (sideGridCursor > firstRow) {
                    sideGridCursor--;
                }
            } else if (GameUtils.keyDown) {
                GameUtils.keyDown = false;
                if (sideGridCursor < activeGrid.length - 1) {
                    sideGridCursor++;
                }
            } else if (GameUtils.keyLeft) {
                GameUtils.keyLeft = false;
                if (sideGridColumn > 0) {
                    sideGridColumn--;
                }
            } else if (GameUtils.keyRight) {
                GameUtils.keyRight = false;
                if (sideGridColumn < activeGrid[sideGridCursor].length - 1) {
                    sideGridColumn++;
                }
            }
            // Rows differ in length, so the column is clamped after a row change. For example,
            // moving up from gridAlpha row 1, column 5 to the three-cell row 0 leaves column 2.
            if (sideGridColumn >= activeGrid[sideGridCursor].length) {
                sideGridColumn = activeGrid[sideGridCursor].length - 1;
            }
        } else {
            GameUtils.keyFire = false;
            // Locked cells (0) ignore fire; loadLevel runs only for playable or completed cells.
            if (activeGrid[sideGridCursor][sideGridColumn] != 0) {
                loadLevel();
            }
        }
    }

    /**
     * Paints the selection grid, but only when the cursor cell differs from the last painted one,
     * so idle frames cost nothing. The pulse colour therefore advances one step per repaint rather
     * than per frame.
     */
    public static final void drawGrid(Graphics graphics) {
        if (lastDrawRow == sideGridCursor && lastDrawCol == sideGridColumn) {
            return;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(50, pulseShade, 50);
        if (pulseRising) {
            pulseShade++;
            if (pulseShade > 254) {
                pulseRising = false;
            }
        } else {
            pulseShade--;
            if (pulseShade < 100) {
                pulseRising = true;
            }
        }
        // Each cell is 8x8 at (27 + 13 × column, 51 + 18 × row), and the 11x11 cursor square
        // starts 2 pixels up and to the left of it. For row 1, column 2 the cell is at (53, 69)
        // and the square at (51, 67); four lines run from the screen edges to the square.
        graphics.drawRect(27 + sideGridColumn * 13 - 2, 51 + sideGridCursor * 18 - 2, 11, 11);
        graphics.drawLine(27 + sideGridColumn * 13 + 4, 0, 27 + sideGridColumn * 13 + 4, 51 + sideGridCursor * 18 - 2);
        graphics.drawLine(27 + sideGridColumn * 13 + 4, 51 + sideGridCursor * 18 + 8 + 2, 27 + sideGridColumn * 13 + 4, 128);
        graphics.drawLine(0, 51 + sideGridCursor * 18 + 4, 27 + sideGridColumn * 13 - 2, 51 + sideGridCursor * 18 + 4);
        graphics.drawLine(27 + sideGridColumn * 13 + 2 + 8, 51 + sideGridCursor * 18 + 4, 128, 51 + sideGridCursor * 18 + 4);

        // Drawing starts at firstRow, so a hidden tutorial row is not shown.
        for (drawRow = firstRow; drawRow < activeGrid.length; drawRow++) {
            for (drawCol = 0; drawCol < activeGrid[drawRow].length; drawCol++) {
                // Blue is used when side 0 is automated and red otherwise; locked cells use the
                // half-bright shade.
                if (activeGrid[drawRow][drawCol] == 0) {
                    if (playerSide2) {
                        graphics.setColor(0, 0, 125);
                    } else {
                        graphics.setColor(125, 0, 0);
                    }
                } else {
                    if (playerSide2) {
                        graphics.setColor(0, 0, 255);
                    } else {
                        graphics.setColor(255, 0, 0);
                    }
                }
                graphics.fillRect(27 + drawCol * 13, 51 + drawRow * 18, 8, 8);
                // Completed cells get a green outline, which is suppressed when the save-mode flag
                // records hot-seat play.
                if (!savedHotSeat && activeGrid[drawRow][drawCol] == 2) {
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(27 + drawCol * 13, 51 + drawRow * 18, 7, 7);
                }
            }
        }
        // Titles are drawn only for unlocked cells, from missionTitles by row and missionSubtitles
        // by row and column.
        if (activeGrid[sideGridCursor][sideGridColumn] != 0) {
            GameUtils.drawOutlinedText(graphics, missionTitles[sideGridCursor], null, 64, 24, 1 | 32, 16777215, 0);
            GameUtils.drawOutlinedText(graphics, missionSubtitles[sideGridCursor][sideGridColumn], null, 64, 26, 1 | 16,
                    16777215, 0);
        }

        if (activeGrid[sideGridCursor][sideGridColumn] != 0) {
            // This is the same save-match rule as in loadLevel: the cell matches, and either a
            // hot-seat save meets neither flag set, or exactly one flag is set and it agrees with
            // savedSide1. Soft key 10 appears on a match, 8 otherwise, and -1 on locked cells.
            if (hasSave && savedRow == sideGridCursor && savedCol == sideGridColumn
                    && (savedHotSeat && !playerSide1 && !playerSide2 || !savedHotSeat && playerSide1 ^ playerSide2
                            && (playerSide1 && savedSide1 || playerSide2 && !savedSide1))) {
                GameUtils.drawSoftKeys(graphics, 1, 10);
            } else {
                GameUtils.drawSoftKeys(graphics, 1, 8);
            }
        } else {
            GameUtils.drawSoftKeys(graphics, 1, -1);
        }
        // Remembering the drawn cell lets the early return at the top skip repaints until the
        // cursor moves.
        lastDrawRow = sideGridCursor;
        lastDrawCol = sideGridColumn;
    }

    /**
     * Returns to the free cursor with no targeting or blip placement active.
     */
    public static final void enterPlayState() {
        commandMode = 2;
        subMode = 0;
    }

    /**
     * Records the wanted menu. render slides any shown menu out before this one slides in, and
     * updateGame takes menu input only once menuIndex has caught up.
     */
    public static final void openMenu(int menu) {
        requestedMenu = menu;
        commandMode = 4;
    }

    /**
     * Opens the menu that fits a unit. For the side-0 menu 1, a unit with field 25 set gets menu
     * 3, failing that a unit with field 14 set gets menu 2, and otherwise menu 1. For menu 6, a
     * unit of type 3 gets menu 7. Any other menu id changes nothing except forcing a menu repaint.
     */
    public static final void chooseAction(int menu, int unit) {
        lastMenuY = -1;
        switch (menu) {
            case 1:
                // The checks run in order, so a unit with both fields 25 and 14 set gets menu 3.
                if (Board.units[unit][25] == 1) {
                    requestedMenu = 3;
                    commandMode = 4;
                    return;
                }
                if (Board.units[unit][14] == 1) {
                    requestedMenu = 2;
                    commandMode = 4;
                    return;
                }
                requestedMenu = menu;
                commandMode = 4;
                return;
            case 6:
                if (Board.units[unit][0] == 3) {
                    requestedMenu = 7;
                    commandMode = 4;
                    return;
                }
                requestedMenu = menu;
                commandMode = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Starts a hint at full brightness; drawHint fades it out over the following frames.
     */
    public static final void showHint(int hint) {
        hintIndex = hint;
        hintFade = 255;
    }

    /**
     * Draws the fading hint in grey, lowering brightness by 24 per drawn frame: 255, 231, … 15,
     * and then -9 is clamped and the hint is cleared, giving 11 visible frames.
     */
    public static final void drawHint(Graphics graphics) {
        // Hints are not drawn during the automated, briefing, end-turn or result screens.
        if (commandMode != 1 && commandMode != 5 && commandMode != 8 && commandMode != 0) {
            if (hintIndex != -1 && hintFade > 0) {
                graphics.setColor(hintFade << 16 | hintFade << 8 | hintFade);
                GameUtils.drawOutlinedLines(graphics, hintLines[hintIndex], Resources.defaultFont, 64, 40, 1 | 16,
                        hintFade << 16 | hintFade << 8 | hintFade, 0);
                hintFade -= 24;
                if (hintFade < 0) {
                    hintFade = 0;
                    hintIndex = -1;
                }
            }
        }
    }

    /**
     * Starts the mission under the grid cursor. It resets the board, parses the mission file, sets
     * round counters and initial blips, starts the first phase, and finally overlays a matching
     * save. Each risky step sits in its own empty catch, so a failure in one step does not stop
     * the rest.
     */
    public static final void loadLevel() {
        Board.animating = false;
        showBriefing = true;
        transitioning = true;
        showingMap = false;

        try {
            Board.resetBoard();
        } catch (Exception e) {
        }
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        try {
            // The file name is built from the cell: row 1, column 2 loads "1_3.shed", and a row-0
            // tutorial appends "_TSM" when playerSide1 is set or "_GS" otherwise.
            if (sideGridCursor == 0) {
                tutorialMode = true;
                if (playerSide1) {
                    loadMission("" + sideGridCursor + "_" + (sideGridColumn + 1) + "_TSM.shed", tileMap);
                } else {
                    loadMission("" + sideGridCursor + "_" + (sideGridColumn + 1) + "_GS.shed", tileMap);
                }
            } else {
                tutorialMode = false;
                loadMission("" + sideGridCursor + "_" + (sideGridColumn + 1) + ".shed", tileMap);
            }
        } catch (Exception e) {
        }
        // Any non-zero missionParams[8] makes side 1 move first.
        if (missionParams[8] == 0) {
            startSide = 0;
        } else {
            startSide = 1;
        }

        // Round counters start fresh here; a restored save overwrites them further down.
        turnNumber = 1;
        activeSide = startSide;
        commandMode = 1;
        selectedUnit = -1;
        unitChosen = false;
        selectedUnitIndex = -1;
        unitsKilled = 0;
        marinesExited = 0;
        objectivesDone = 0;
        blipsToPlace = missionParams[6];
        // When side 1 is automated, blips are placed at random entry points before play. Each of
        // up to 20 attempts picks a point, and only a free tile with a successful spawn reduces
        // blipsToPlace, so fewer blips can be placed when points are blocked.
        if (playerSide1) {
            int tries = 20;
            do {
                if (blipsToPlace <= 0) {
                    break;
                }
                int pick = GameUtils.nextRandom(spawnPointCount);
                if (Board.isFree(spawnPoints[pick][0], spawnPoints[pick][1])
                        && Board.spawnUnit(3, spawnPoints[pick][0], spawnPoints[pick][1], -1,
                                new int[] { GameUtils.nextRandom(7) })) {
                    blipsToPlace--;
                }
            } while (--tries > 0);
        }
        // nextPhase(true) sets up the first phase without a win check or side swap, and packs the
        // first save image.
        Board.endRound();
        nextPhase(true);
        // The saved state is read on top of the fresh setup, and hasSave is cleared so it is
        // applied only once. The briefing is then switched to the restored active side.
        if (hasSave && savedRow == sideGridCursor && savedCol == sideGridColumn
                && (savedHotSeat && !playerSide1 && !playerSide2 || !savedHotSeat && playerSide1 ^ playerSide2
                        && (playerSide1 && savedSide1 || playerSide2 && !savedSide1))) {
            readSave();
            hasSave = false;
            if (activeSide == 1) {
                GameUtils.wrappedLines = side1Briefings[sideGridCursor][sideGridColumn];
                return;
            }
            GameUtils.wrappedLines = side0Briefings[sideGridCursor][sideGridColumn];
        }
    }

    /**
     * Ends one phase and sets up the next. It advances the round counter, checks the finishing
     * side for a win, swaps sides, runs scripted mission changes, places or centres on blips or
     * units, resets per-phase selection state and packs the save buffer. With starting true it
     * only prepares the first phase.
     */
    private static void nextPhase(boolean starting) {
        // The menu is hidden and the repaint caches cleared, so the new phase starts with no menu
        // and a full redraw.
        hintIndex = -1;
        menuOffsetY = 128;
        lastMenuY = -1;
        lastMenuCursor = -1;
        // activeSide still names the finishing side here. If side 0 starts, side 0 finishing does
        // nothing, while side 1 finishing calls endRound and turnNumber goes from 1 to 2, unless
        // that side-1 phase was the reinforcement pre-phase.
        if (activeSide != startSide) {
            Board.endRound();
            if (reinforcing) {
                reinforcing = false;
            } else {
                turnNumber++;
            }
        }
        // The side that just finished is checked first; a win ends the game at once through
        // showResult.
        if (!starting) {
            if (checkWinCondition(activeSide)) {
                if (tutorialMode) {
                    tutorialPassed = true;
                }
                showResult();
                return;
            }
            // A tutorial never reaches a second phase; without a win it counts as failed.
            if (tutorialMode) {
                tutorialPassed = false;
                showResult();
                return;
            }
            if (activeSide == 0) {
                activeSide = 1;
            } else {
                activeSide = 0;
            }
        }
        GameUtils.drawScrollListBounded(null, true, 32, 104);
        if (activeSide == 1) {
            GameUtils.wrappedLines = side1Briefings[sideGridCursor][sideGridColumn];
            // In the seventh mission of row 2, at turn 4, two entry points are added at tiles (31,
            // 15) and (31, 21), and blips per phase rise to 2. In the fourth mission of row 2, at
            // turn 8, reinforcements stop.
            if (sideGridCursor == 2 && sideGridColumn == 6 && turnNumber == 4) {
                missionParams[6] = 2;
                spawnPoints[spawnPointCount][0] = 31;
                spawnPoints[spawnPointCount][1] = 15;
                spawnPointCount++;
                spawnPoints[spawnPointCount][0] = 31;
                spawnPoints[spawnPointCount][1] = 21;
                spawnPointCount++;
                // tileMap is indexed [y][x] and Tileset.tiles [x][y], so both writes refer to the
                // same two tiles.
                tileMap[15][31] = 5;
                tileMap[21][31] = 5;
                Tileset.tiles[31][15] = 2;
                Tileset.tiles[31][21] = 2;
            } else if (sideGridCursor == 2 && sideGridColumn == 3 && turnNumber == 8) {
                missionParams[6] = 0;
            }
            blipsToPlace = missionParams[6];
            spawnCursor = 0;
            // The automated side 1 gets 10 attempts in total, counting successes as well as
            // failures, so at most 10 blips land per phase.
            if (playerSide1) {
                try {
                    spawnTries = 10;
                    while (blipsToPlace > 0) {
                        spawnPick = GameUtils.nextRandom(spawnPointCount);
                        if (Board.isFree(spawnPoints[spawnPick][0], spawnPoints[spawnPick][1])
                                && Board.spawnUnit(3, spawnPoints[spawnPick][0], spawnPoints[spawnPick][1], -1,
                                        new int[] { GameUtils.nextRandom(7) })) {
                            blipsToPlace--;
                        }
                        spawnTries--;
                        if (spawnTries <= 0) {
                            break;
                        }
                    }
                    Board.revealSeenBlips();
                } catch (Exception e) {
                }
                // The camera is centred on the first unit of the side: tile × tile size + pixel
                // offset + half a tile − 64, where 64 is half the 128-pixel view. With 16-pixel
                // tiles, tile 10 and offset 0 give 160 + 8 − 64 = 104.
                hoverUnit = Board.cycleUnit(activeSide == 0, -1);
                if (hoverUnit != -1) {
                    GameUtils.scrollX = Board.units[hoverUnit][1] * Tileset.tileWidth + Board.units[hoverUnit][5]
                            + (Tileset.tileWidth >> 1) - 64;
                    GameUtils.scrollY = Board.units[hoverUnit][2] * Tileset.tileHeight + Board.units[hoverUnit][6]
                            + (Tileset.tileHeight >> 1) - 64;
                    GameUtils.targetScrollX = -1;
                    GameUtils.targetScrollY = -1;
                }
            } else {
                // A human side 1 starts looking at the first entry point, ready for placement.
                GameUtils.scrollX = spawnPoints[spawnCursor][0] * Tileset.tileWidth + (Tileset.tileWidth >> 1) - 64;
                GameUtils.scrollY = spawnPoints[spawnCursor][1] * Tileset.tileHeight + (Tileset.tileHeight >> 1) - 64;
            }
        } else {
            GameUtils.wrappedLines = side0Briefings[sideGridCursor][sideGridColumn];
            // Visibility is recomputed for side 0 before its camera is set.
            hoverUnit = Board.cycleUnit(activeSide == 0, -1);
            Board.recomputeVisibility();
            if (hoverUnit != -1) {
                GameUtils.scrollX = Board.units[hoverUnit][1] * Tileset.tileWidth + Board.units[hoverUnit][5]
                        + (Tileset.tileWidth >> 1) - 64;
                GameUtils.scrollY = Board.units[hoverUnit][2] * Tileset.tileHeight + Board.units[hoverUnit][6]
                        + (Tileset.tileHeight >> 1) - 64;
            }
        }
        // Selection, target and camera tween state are reset, so nothing carries over from the
        // previous side's phase.
        Board.startTurn();
        selectedUnit = -1;
        unitChosen = false;
        selectedUnitIndex = -1;
        movingUnit = -1;
        Board.lastTarget = -1;
        Board.busy = false;
        GameUtils.targetScrollX = -1;
        GameUtils.targetScrollY = -1;
        // Index 5 in scrollSteps is 0, so the cursor starts at rest.
        cursorDx = 5;
        cursorDy = 5;
        // Every phase opens on the briefing screen (mode 1) with the free cursor waiting behind
        // it.
        commandMode = 1;
        subMode = 0;
        if (starting) {
            // the genestealer player places reinforcements before the first marine turn
            if (!playerSide1 && startSide != 1) {
                commandMode = 1;
                subMode = 0;
                activeSide = 1;
                reinforcing = true;
                GameUtils.wrappedLines = side1Briefings[sideGridCursor][sideGridColumn];
            } else {
                reinforcing = false;
            }
        }
        // Only the in-memory buffer is updated here; writeSave must run for it to be stored.
        packSave();
        try {
            // Two collection requests and a 250 ms pause follow each phase change.
            System.gc();
            System.gc();
            Thread.sleep(250L);
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether side just finished has won, setting marinesWon on a win. Side 1 wins by
     * reducing side 0's units below a threshold; side 0 wins only when every configured goal is
     * met. Each mission's overrides and the sixth campaign mission can change the result.
     */
    public static final boolean checkWinCondition(int side) {
        boolean flag = true;
        // Side 1 starts from a win and each surviving-unit check can take it away.
        if (side != 0) {
            int marines = 0;
            for (int i2 = 0; i2 < Board.units.length; i2++) {
                // Marked-tile missions deny side 1 while any type-1 unit has field 25 set. Other
                // missions count type-1 units instead, so in marked missions the count stays 0.
                if (markedTiles != null) {
                    if (Board.units[i2][0] == 1 && Board.units[i2][25] == 1) {
                        flag = false;
                    }
                } else if (Board.units[i2][0] == 1) {
                    marines++;
                }
            }
            // Exited units count as survivors when exits are a goal. For example, with a threshold
            // of 3, 2 units left and none exited, 3 ≤ 2 fails and side 1 wins.
            if (missionParams[1] > 0) {
                if (missionParams[0] <= marines + marinesExited) {
                    flag = false;
                }
            } else if (missionParams[0] <= marines) {
                flag = false;
            }
            // With side1Override set, only the exit state decides.
            if (side1Override && exitBlocked) {
                flag = false;
            } else if (side1Override && !exitBlocked) {
                flag = true;
            }
            // In the sixth campaign mission, once the turn limit has passed without a side-1 win,
            // side 0 is declared the winner even though side 1 was being checked.
            if (!flag && sideGridCursor == 1 && sideGridColumn == 5 && missionParams[4] > 0
                    && turnNumber > missionParams[4]) {
                marinesWon = true;
                return true;
            }
            if (flag) {
                marinesWon = false;
            }
            return flag;
        }
        // Side 0 needs every marked entry's x to be 0, which the shown code treats as done.
        if (markedTiles != null) {
            for (int k = 0; k < markedTiles.length; k++) {
                if (markedTiles[k][0] != 0) {
                    flag = false;
                    break;
                }
            }
        }
        // Each goal with a non-zero target must reach it: kills, exits and objectives.
        if (missionParams[2] > 0 && unitsKilled < missionParams[2]) {
            flag = false;
        }
        if (missionParams[1] > 0 && marinesExited < missionParams[1]) {
            flag = false;
        }
        if (missionParams[3] > 0 && objectivesDone < missionParams[3]) {
            flag = false;
        }
        // Each goal tile must be occupied by some unit of any type; the first empty goal stops the
        // search.
        if (goalCount > 0) {
            for (int i4 = 0; i4 < goalCount; i4++) {
                int found = 0;
                for (int i5 = 0; i5 < Board.units.length; i5++) {
                    if (Board.units[i5][1] == goalTiles[i4][0] && Board.units[i5][2] == goalTiles[i4][1]) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    flag = false;
                    break;
                }
            }
        }
        if (side0Override && exitBlocked) {
            flag = false;
        } else if (side0Override && !exitBlocked) {
            flag = true;
        }
        // In the sixth campaign mission side 0 never wins through this branch; its win comes from
        // the turn-limit case in the side-1 branch.
        if (sideGridCursor == 1 && sideGridColumn == 5) {
            flag = false;
        }
        if (flag) {
            marinesWon = true;
        }
        return flag;
    }

    /**
     * Runs one frame of play logic. The map overview and result screen only wait for their keys;
     * back opens the pause menu. A running Board animation is stepped. Otherwise the automated
     * side acts, or human input drives commandMode. Every path that does not return early finishes
     * by refreshing units and clamping and updating the scroll.
     */
    public static final void updateGame() {
        if (showingMap) {
            if (GameUtils.consumeBackKey()) {
                lastMenuCursor = -1;
                showingMap = false;
            }
            return;
        }
        if (commandMode == 8) {
            if (GameUtils.consumeSelectKey()) {
                transitioning = false;
            }
            return;
        }
        // Pause is unavailable on the briefing, end-turn and result screens, where back has its
        // own meaning.
        if (commandMode != 5 && commandMode != 1 && commandMode != 8
                && (GameUtils.keyBack || GameUtils.consumeRightSoftKey())) {
            GameUtils.keyBack = false;
            GameUtils.resourceHolder.openPauseMenu(Navigator.screenId);
            Resources.drawnCursor = -1;
            Navigator.screenId = 2;
            return;
        }
        if (Board.animating) {
            // Each phase waits 6 frames (the counter must pass 5). Phases 0 and 1 also wait for
            // the camera tween to finish, since updateScroll resets a target to -1 on arrival.
            // Phase 0 then aims the camera at Board.eventUnit, phase 1 plays the event, and phase
            // 2 ends the animation.
            switch (Board.animPhase) {
                case 0:
                    if (GameUtils.targetScrollX == -1 && GameUtils.targetScrollY == -1 && ++Board.animTicks > 5) {
                        Board.animTicks = 0;
                        Board.animPhase = 1;
                        if (Board.eventUnit != -1) {
                            GameUtils.targetScrollX = Board.units[Board.eventUnit][1] * Tileset.tileWidth
                                    + Board.units[Board.eventUnit][5] + (Tileset.tileWidth >> 1) - 64;
                            GameUtils.targetScrollY = Board.units[Board.eventUnit][2] * Tileset.tileHeight
                                    + Board.units[Board.eventUnit][6] + (Tileset.tileHeight >> 1) - 64;
                        }
                    }
                    break;
                case 1:
                    if (GameUtils.targetScrollX == -1 && GameUtils.targetScrollY == -1 && ++Board.animTicks > 5) {
                        Board.animTicks = 0;
                        Board.animPhase = 2;
                        Board.playEvent();
                    }
                    break;
                case 2:
                    if (++Board.animTicks > 5) {
                        Board.animTicks = 0;
                        Board.animating = false;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Key 0 cancels the current move and skips the rest of the frame, including the scroll
            // clamp.
            if (GameUtils.key0) {
                GameUtils.key0 = false;
                Board.cancelMove();
                return;
            }
            // computer-controlled side
            if (!tutorialMode && commandMode != 1 && (activeSide != 0 || playerSide2)
                    && (activeSide != 1 || playerSide1)) {
                // Automation starts only after the briefing (mode 1) is dismissed, and forces mode
                // 0 while it runs.
                commandMode = 0;
                // A selected unit whose type has become 0 is dropped, so the next unit gets
                // picked.
                if (selectedUnit > -1 && Board.units[selectedUnit][0] == 0) {
                    unitChosen = false;
                    selectedUnit = -1;
                }
                // Board.cycleUnit picks the next unit of the side after the current one.
                if (!unitChosen) {
                    selectedUnit = Board.cycleUnit(activeSide == 0, selectedUnit);
                }
                if (selectedUnit != -1) {
                    selectedUnitIndex = selectedUnit;
                    unitChosen = true;
                }
                // While Board is busy, the camera only follows the unit. Otherwise a successful
                // command resets the idle count and tweens the camera to the unit.
                if (!Board.busy) {
                    if (Board.commandUnit(selectedUnit, true)) {
                        attackTimer = 0;
                        GameUtils.targetScrollX = Board.units[selectedUnit][1] * Tileset.tileWidth
                                + Board.units[selectedUnit][5] + (Tileset.tileWidth >> 1) - 64;
                        GameUtils.targetScrollY = Board.units[selectedUnit][2] * Tileset.tileHeight
                                + Board.units[selectedUnit][6] + (Tileset.tileHeight >> 1) - 64;
                    } else {
                        unitChosen = false;
                        attackTimer++;
                        // After 31 idle frames, side 0 first turns on command points and tries
                        // again; a second timeout, or any side-1 timeout, ends the phase.
                        if (attackTimer > 30) {
                            if (activeSide == 0 && !Board.commandPointsInUse) {
                                Board.commandPointsInUse = true;
                                attackTimer = 0;
                            } else {
                                attackTimer = 0;
                                selectedUnit = -1;
                                nextPhase(false);
                            }
                        }
                    }
                } else if (selectedUnit != -1) {
                    GameUtils.targetScrollX = Board.units[selectedUnit][1] * Tileset.tileWidth
                            + Board.units[selectedUnit][5] + (Tileset.tileWidth >> 1) - 64;
                    GameUtils.targetScrollY = Board.units[selectedUnit][2] * Tileset.tileHeight
                            + Board.units[selectedUnit][6] + (Tileset.tileHeight >> 1) - 64;
                }
            } else {
                switch (commandMode) {
                    case 1:
                        // The briefing closes on fire or select, or at once when both sides are
                        // automated. A human side 1 goes straight into blip placement.
                        if (playerSide1 && playerSide2 || GameUtils.keyFire || GameUtils.consumeSelectKey()) {
                            GameUtils.keyFire = false;
                            commandMode = 2;
                            if (activeSide == 1 && !playerSide1) {
                                subMode = 2;
                            }
                        }
                        // Back toggles between briefing text and goal progress, only in missions
                        // with kill or exit goals.
                        if ((missionParams[2] > 0 || missionParams[1] > 0) && GameUtils.consumeBackKey()) {
                            showBriefing = !showBriefing;
                        }
                        break;
                    case 2:
                        // move cursor
                        if (GameUtils.targetScrollX == -1 && GameUtils.targetScrollY == -1) {
                            if (GameUtils.keyLeft) {
                                if (cursorDx > 5) {
                                    cursorDx = 4;
                                } else if (--cursorDx < 0) {
                                    cursorDx = 0;
                                }
                            } else if (GameUtils.keyRight) {
                                if (cursorDx < 5) {
                                    cursorDx = 6;
                                } else if (++cursorDx >= scrollSteps.length) {
                                    cursorDx = scrollSteps.length - 1;
                                }
                            } else if (cursorDx > 5) {
                                cursorDx--;
                            } else if (cursorDx < 5) {
                                cursorDx++;
                            }
                            if (GameUtils.keyUp) {
                                if (cursorDy > 5) {
                                    cursorDy = 4;
                                } else if (--cursorDy < 0) {
                                    cursorDy = 0;
                                }
                            } else if (GameUtils.keyDown) {
                                if (cursorDy < 5) {
                                    cursorDy = 6;
                                } else if (++cursorDy >= scrollSteps.length) {
                                    cursorDy = scrollSteps.length - 1;
                                }
                            } else if (cursorDy > 5) {
                                cursorDy--;
                            } else if (cursorDy < 5) {
                                cursorDy++;
                            }
                            GameUtils.scrollX += scrollSteps[cursorDx];
                            GameUtils.scrollY += scrollSteps[cursorDy];
                        }
                        // Tileset.scale acts as a 16.16 fixed-point factor applied to the view
                        // centre. With a scale of 4096, scrollX 100 gives (164 × 4096) >> 16 = 10.
                        cursorTileX = (GameUtils.scrollX + 64) * Tileset.scale >> 16;
                        cursorTileY = (GameUtils.scrollY + 64) * Tileset.scale >> 16;
                        hoverUnit = Board.unitAt(cursorTileX, cursorTileY);

                        // targetValid is recomputed each frame for the crosshair colour. A flamer
                        // target is an empty tile or an enemy-typed unit that Board.canBurn
                        // accepts. Another unit of a different type uses canAttack, and an empty
                        // tile asks attackDoor with commit false.
                        if (subMode == 1) {
                            if (chainMode) {
                                if ((hoverUnit == -1 || hoverUnit != -1 && hoverUnit != movingUnit
                                        && Board.units[movingUnit][0] != Board.units[hoverUnit][0])
                                        && Board.canBurn(movingUnit, cursorTileX, cursorTileY)) {
                                    targetValid = true;
                                }
                            } else if (hoverUnit != -1 && hoverUnit != movingUnit) {
                                if (Board.units[movingUnit][0] != Board.units[hoverUnit][0]) {
                                    targetValid = Board.canAttack(movingUnit, hoverUnit, moveMode);
                                }
                            } else if (Board.attackDoor(movingUnit, cursorTileX, cursorTileY, moveMode, false)) {
                                targetValid = true;
                            }
                        } else if (subMode == 2) {
                            // Placement lights the crosshair only over an entry tile (code 5).
                            if (tileMap[cursorTileY][cursorTileX] == 5) {
                                targetValid = true;
                            }
                            // blips owed that no entry point can take are given up, as the computer gives up its own
                            int entry = 0;
                            while (entry < spawnPointCount
                                    && Board.unitAt(spawnPoints[entry][0], spawnPoints[entry][1]) != -1) {
                                entry++;
                            }
                            // When every entry point is occupied, the reinforcement pre-phase ends
                            // at once; a normal phase just leaves placement mode.
                            if (entry == spawnPointCount) {
                                if (reinforcing) {
                                    nextPhase(false);
                                    return;
                                }
                                subMode = 0;
                            }
                            // cycle spawn points
                            if (GameUtils.keyPound) {
                                GameUtils.keyPound = false;
                                // Pound steps backwards and star forwards, wrapping. With 3 points
                                // and the cursor on 0, pound moves it to 2. Both keys are cleared
                                // here, so the unit-cycling checks below do not see them in
                                // placement mode.
                                spawnCursor--;
                                if (spawnCursor < 0) {
                                    spawnCursor = spawnPointCount - 1;
                                }
                                GameUtils.targetScrollX = spawnPoints[spawnCursor][0] * Tileset.tileWidth
                                        + (Tileset.tileWidth >> 1) - 64;
                                GameUtils.targetScrollY = spawnPoints[spawnCursor][1] * Tileset.tileHeight
                                        + (Tileset.tileHeight >> 1) - 64;
                            } else if (GameUtils.keyStar) {
                                GameUtils.keyStar = false;
                                spawnCursor++;
                                if (spawnCursor >= spawnPointCount) {
                                    spawnCursor = 0;
                                }
                                GameUtils.targetScrollX = spawnPoints[spawnCursor][0] * Tileset.tileWidth
                                        + (Tileset.tileWidth >> 1) - 64;
                                GameUtils.targetScrollY = spawnPoints[spawnCursor][1] * Tileset.tileHeight
                                        + (Tileset.tileHeight >> 1) - 64;
                            }
                        }
                        // Fire acts according to subMode: burn, attack, place a blip, or select a
                        // unit.
                        if (GameUtils.keyFire) {
                            GameUtils.keyFire = false;
                            switch (subMode) {
                                case 1:
                                    if (chainMode && targetValid) {
                                        // Flamer fire needs both Board.fireFlamer and then
                                        // Board.burn on the same tile.
                                        if (Board.fireFlamer(movingUnit, chainConfirmed, cursorTileX, cursorTileY)) {
                                            Board.burn(movingUnit, cursorTileX, cursorTileY);
                                        }
                                        break;
                                    }
                                    if (hoverUnit != -1) {
                                        // The attack is tried only after the same checks as
                                        // targeting. Selection clears and the cursor goes back to
                                        // free mode only when attackUnit returns the attacker's
                                        // index; any other result keeps targeting active.
                                        if (hoverUnit != movingUnit
                                                && Board.units[movingUnit][0] != Board.units[hoverUnit][0]
                                                && Board.canAttack(movingUnit, hoverUnit, moveMode)
                                                && Board.attackUnit(movingUnit, hoverUnit, moveMode) == movingUnit) {
                                            selectedUnitIndex = -1;
                                            subMode = 0;
                                            commandMode = 2;
                                        }
                                        break;
                                    }
                                    // On an empty tile the door attack now runs with commit true.
                                    Board.attackDoor(movingUnit, cursorTileX, cursorTileY, moveMode, true);
                                    break;
                                case 2:
                                    // Short-circuiting means blipsToPlace drops only after a
                                    // successful spawn on an entry tile. When the last blip lands,
                                    // the reinforcement pre-phase ends; otherwise placement mode
                                    // closes.
                                    if (tileMap[cursorTileY][cursorTileX] == 5
                                            && Board.spawnUnit(3, cursorTileX, cursorTileY, -1,
                                                    new int[] { GameUtils.nextRandom(7) })
                                            && --blipsToPlace <= 0) {
                                        if (reinforcing) {
                                            nextPhase(false);
                                            return;
                                        }
                                        subMode = 0;
                                    }
                                    break;
                                default:
                                    // Side 0 can select only type-1 units and side 1 only units of
                                    // other types, each opening that side's unit menu.
                                    if (hoverUnit != -1) {
                                        if (activeSide == 0) {
                                            if (Board.units[hoverUnit][0] == 1) {
                                                selectedUnitIndex = hoverUnit;
                                                chooseAction(1, selectedUnitIndex);
                                            }
                                            break;
                                        }
                                        if (Board.units[hoverUnit][0] != 1) {
                                            selectedUnitIndex = hoverUnit;
                                            chooseAction(6, selectedUnitIndex);
                                        }
                                    }
                                    break;
                            }
                        }
                        // Back from targeting reopens the unit's menu; chooseAction replaces the
                        // mode-3 value with 4. Back from placement opens menu 5, and otherwise the
                        // side's general menu (0 or 4) opens.
                        if (!Board.busy && GameUtils.consumeBackKey()) {
                            if (subMode == 1) {
                                commandMode = 3;
                                selectedUnitIndex = movingUnit;
                                subMode = 0;
                                if (activeSide == 0) {
                                    chooseAction(1, selectedUnitIndex);
                                } else {
                                    chooseAction(6, selectedUnitIndex);
                                }
                            } else if (subMode == 2) {
                                openMenu(5);
                            } else if (activeSide == 0) {
                                openMenu(0);
                            } else {
                                openMenu(4);
                            }
                        }
                        // Pound tweens the camera to the side's first unit (cycling from -1) and
                        // star to the last, without selecting it.
                        if (GameUtils.keyPound) {
                            GameUtils.keyPound = false;
                            selectedUnitIndex = Board.cycleUnit(activeSide == 0, -1);
                            commandMode = 2;
                            subMode = 0;
                            if (selectedUnitIndex != -1) {
                                GameUtils.targetScrollX = Board.units[selectedUnitIndex][1] * Tileset.tileWidth
                                        + Board.units[selectedUnitIndex][5] + (Tileset.tileWidth >> 1) - 64;
                                GameUtils.targetScrollY = Board.units[selectedUnitIndex][2] * Tileset.tileHeight
                                        + Board.units[selectedUnitIndex][6] + (Tileset.tileHeight >> 1) - 64;
                            }
                            selectedUnitIndex = -1;
                            break;
                        }
                        if (GameUtils.keyStar) {
                            GameUtils.keyStar = false;
                            selectedUnitIndex = Board.cycleUnitBack(activeSide == 0, -1);
                            commandMode = 2;
                            subMode = 0;
                            if (selectedUnitIndex != -1) {
                                GameUtils.targetScrollX = Board.units[selectedUnitIndex][1] * Tileset.tileWidth
                                        + Board.units[selectedUnitIndex][5] + (Tileset.tileWidth >> 1) - 64;
                                GameUtils.targetScrollY = Board.units[selectedUnitIndex][2] * Tileset.tileHeight
                                        + Board.units[selectedUnitIndex][6] + (Tileset.tileHeight >> 1) - 64;
                            }
                            selectedUnitIndex = -1;
                        }
                        break;
                    case 3:
                        switch (subMode) {
                            case 0:
                                // In mode 3, Board.commandUnit runs every frame for the selected
                                // unit, and the camera and cursor tile follow it.
                                Board.commandUnit(selectedUnitIndex, false);
                                if (selectedUnitIndex != -1) {
                                    GameUtils.targetScrollX = Board.units[selectedUnitIndex][1] * Tileset.tileWidth
                                            + Board.units[selectedUnitIndex][5] + (Tileset.tileWidth >> 1) - 64;
                                    GameUtils.targetScrollY = Board.units[selectedUnitIndex][2] * Tileset.tileHeight
                                            + Board.units[selectedUnitIndex][6] + (Tileset.tileHeight >> 1) - 64;
                                    cursorTileX = Board.units[selectedUnitIndex][1];
                                    cursorTileY = Board.units[selectedUnitIndex][2];
                                }
                                break;
                            default:
                                break;
                        }
                        // Back returns to the unit's menu while Board is not busy.
                        if (!Board.busy && GameUtils.consumeBackKey()) {
                            if (activeSide == 0) {
                                chooseAction(1, selectedUnitIndex);
                            } else {
                                chooseAction(6, selectedUnitIndex);
                            }
                        }
                        // Here cycling starts from the current unit, so pound and star step
                        // through the side's units one by one.
                        if (GameUtils.keyPound) {
                            GameUtils.keyPound = false;
                            selectedUnitIndex = Board.cycleUnit(activeSide == 0, selectedUnitIndex);
                            commandMode = 2;
                            subMode = 0;
                            GameUtils.targetScrollX = Board.units[selectedUnitIndex][1] * Tileset.tileWidth
                                    + Board.units[selectedUnitIndex][5] + (Tileset.tileWidth >> 1) - 64;
                            GameUtils.targetScrollY = Board.units[selectedUnitIndex][2] * Tileset.tileHeight
                                    + Board.units[selectedUnitIndex][6] + (Tileset.tileHeight >> 1) - 64;
                            selectedUnitIndex = -1;
                            break;
                        }
                        if (GameUtils.keyStar) {
                            GameUtils.keyStar = false;
                            selectedUnitIndex = Board.cycleUnitBack(activeSide == 0, selectedUnitIndex);
                            commandMode = 2;
                            subMode = 0;
                            GameUtils.targetScrollX = Board.units[selectedUnitIndex][1] * Tileset.tileWidth
                                    + Board.units[selectedUnitIndex][5] + (Tileset.tileWidth >> 1) - 64;
                            GameUtils.targetScrollY = Board.units[selectedUnitIndex][2] * Tileset.tileHeight
                                    + Board.units[selectedUnitIndex][6] + (Tileset.tileHeight >> 1) - 64;
                            selectedUnitIndex = -1;
                        }
                        break;
                    case 4:
                        // Menu input is ignored until render has finished swapping menuIndex to
                        // the requested menu. Up and down wrap around the entries.
                        if (requestedMenu == menuIndex) {
                            if (GameUtils.keyDown) {
                                GameUtils.keyDown = false;
                                dialogCursor++;
                                if (dialogCursor >= menuActionTable[menuIndex].length) {
                                    dialogCursor = 0;
                                }
                                break;
                            }
                            if (GameUtils.keyUp) {
                                GameUtils.keyUp = false;
                                dialogCursor--;
                                if (dialogCursor < 0) {
                                    dialogCursor = menuActionTable[menuIndex].length - 1;
                                }
                                break;
                            }
                            // The left soft key is consumed before keyFire is checked, so either
                            // key confirms the highlighted action.
                            if (!GameUtils.consumeLeftSoftKey() && !GameUtils.keyFire) {
                                break;
                            }
                            GameUtils.keyFire = false;

                            switch (menuIndex) {
                                case 0:
                                case 4:
                                case 5:
                                    // General menu actions: 0 and 1 open the end-turn
                                    // confirmation, 2 returns to the cursor, 7 turns on command
                                    // points, and 11 opens the map overview.
                                    switch (menuActionTable[menuIndex][dialogCursor]) {
                                        case 0:
                                        case 1:
                                            commandMode = 5;
                                            break;
                                        case 2:
                                            commandMode = 2;
                                            break;
                                        case 7:
                                            Board.commandPointsInUse = true;
                                            commandMode = 2;
                                            break;
                                        case 11:
                                            showingMap = true;
                                            mapDrawn = false;
                                            mapFinished = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                case 7:
                                    // Unit menu actions: 2 deselects, 3 and 4 start moving, 5 and
                                    // 6/12 target with moveMode true or false, 8 overwatch, 9
                                    // clear a jam and reopen the menu, 10 guard, 13 reveal a blip,
                                    // and 14 flamer targeting when allowed.
                                    switch (menuActionTable[menuIndex][dialogCursor]) {
                                        case 2:
                                            selectedUnitIndex = -1;
                                            commandMode = 2;
                                            break;
                                        case 3:
                                        case 4:
                                            subMode = 0;
                                            commandMode = 3;
                                            break;
                                        case 5:
                                            subMode = 1;
                                            commandMode = 2;
                                            movingUnit = selectedUnitIndex;
                                            moveMode = true;
                                            chainMode = false;
                                            chainConfirmed = false;
                                            break;
                                        case 6:
                                        case 12:
                                            subMode = 1;
                                            commandMode = 2;
                                            movingUnit = selectedUnitIndex;
                                            moveMode = false;
                                            chainMode = false;
                                            break;
                                        case 8:
                                            if (Board.enterOverwatch(selectedUnitIndex)) {
                                                selectedUnitIndex = -1;
                                                commandMode = 2;
                                            }
                                            break;
                                        case 9:
                                            if (Board.clearJam(selectedUnitIndex)) {
                                                chooseAction(1, selectedUnitIndex);
                                            }
                                            break;
                                        // Guard falls back to movingUnit when no unit is selected.
                                        case 10:
                                            if (selectedUnitIndex != -1) {
                                                Board.enterGuard(selectedUnitIndex);
                                            } else {
                                                Board.enterGuard(movingUnit);
                                            }
                                            break;
                                        case 13:
                                            Board.revealBlip(selectedUnitIndex, true);
                                            selectedUnitIndex = -1;
                                            commandMode = 2;
                                            break;
                                        case 14:
                                            if (Board.canFireFlamer(selectedUnitIndex, false)) {
                                                subMode = 1;
                                                commandMode = 2;
                                                movingUnit = selectedUnitIndex;
                                                moveMode = true;
                                                chainMode = true;
                                                chainConfirmed = false;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:
                        // Back cancels ending the turn; select, or fully automated play, calls
                        // nextPhase(false).
                        if (GameUtils.consumeBackKey()) {
                            commandMode = 2;
                            break;
                        }
                        if (playerSide1 && playerSide2 || GameUtils.consumeSelectKey()) {
                            nextPhase(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        Board.refreshUnits();
        GameUtils.textHolder.update();
        // Scrolling is clamped so the 128-pixel view stays within the margin-extended bounds. With
        // maxTileX 45 and 16-pixel tiles, scrollX stops at 720 − 128 = 592.
        if (GameUtils.scrollX < 0) {
            GameUtils.scrollX = 0;
        } else if (GameUtils.scrollX > maxTileX * Tileset.tileWidth - 128) {
            GameUtils.scrollX = maxTileX * Tileset.tileWidth - 128;
        }
        if (GameUtils.scrollY < 0) {
            GameUtils.scrollY = 0;
        } else if (GameUtils.scrollY > maxTileY * Tileset.tileHeight - 128) {
            GameUtils.scrollY = maxTileY * Tileset.tileHeight - 128;
        }
        GameUtils.updateScroll();
    }

    /**
     * Shows the result screen and records progress. A passed tutorial marks its cell completed. A
     * side-0 win marks gridAlpha and a side-1 win marks gridBeta, each under the player-flag
     * conditions below, and then opens following cells.
     */
    public static final void showResult() {
        GameUtils.drawScrollListBounded(null, true, 24, 104);
        if (tutorialMode) {
            if (tutorialPassed) {
                GameUtils.wrappedLines = successBriefing;
                activeGrid[sideGridCursor][sideGridColumn] = 2;
            } else {
                GameUtils.wrappedLines = failureBriefing;
            }
        } else if (marinesWon) {
            GameUtils.wrappedLines = marinesWinBriefing;
            // This holds only when playerSide2 is false, that is, in hot-seat play or with side 1
            // automated.
            if ((!playerSide2 || !playerSide1) && (!playerSide2 || playerSide1)) {
                gridAlpha[sideGridCursor][sideGridColumn] = 2;
                unlockLevels(true);
            }
        } else {
            GameUtils.wrappedLines = stealersWinBriefing;
            // This holds only when side 0 is automated and side 1 is played by a human.
            if ((!playerSide2 || !playerSide1) && playerSide2 && !playerSide1) {
                gridBeta[sideGridCursor][sideGridColumn] = 2;
                unlockLevels(false);
            }
        }
        // Mode 8 waits for select in updateGame, and the -1 values make the grid repaint when it
        // is shown again.
        commandMode = 8;
        lastDrawRow = -1;
        lastDrawCol = -1;
        GameUtils.resourceHolder.saveSlot(0);
    }

    /**
     * Opens campaign cells in row 1 of one grid: each locked cell whose left neighbour is
     * completed becomes 1. One left-to-right pass does not cascade, because a newly opened cell is
     * 1, not 2. For example, [2,2,2,0,0,0] becomes [2,2,2,1,0,0].
     */
    private static void unlockLevels(boolean alpha) {
        if (alpha) {
            for (int i = 1; i < gridAlpha[1].length; i++) {
                if (gridAlpha[1][i] == 0 && gridAlpha[1][i - 1] == 2) {
                    gridAlpha[1][i] = 1;
                }
            }
            return;
        }
        for (int i = 1; i < gridBeta[1].length; i++) {
            if (gridBeta[1][i] == 0 && gridBeta[1][i - 1] == 2) {
                gridBeta[1][i] = 1;
            }
        }
    }

    /**
     * Draws the current screen. The map overview is painted once and then left alone. The result,
     * end-turn and briefing screens clear the display, and the game view draws map, markers,
     * effects, units, crosshair or menu. A game-view frame with an unchanged open menu is skipped
     * entirely.
     */
    public static final void render(Graphics graphics) {
        if (showingMap && mapDrawn) {
            if (!mapFinished) {
                // The frame drops 4 of the 5 margin tiles. The scale starts at 3 pixels per tile
                // and shrinks until the frame fits 120 pixels: 40 tiles wide fits at 3 (120 px),
                // while 50 wide needs 2 (100 px).
                mapFrameW = maxTileX - 4 - minTileX;
                mapFrameH = maxTileY - 4 - minTileY;
                mapDrawX = 0;
                mapDrawY = 0;
                mapScaleDiv = 3;
                while (mapFrameW * mapScaleDiv > 120 || mapFrameH * mapScaleDiv > 120) {
                    if (--mapScaleDiv < 1) {
                        mapScaleDiv = 1;
                        break;
                    }
                }
                // Shift binds looser than minus, so this is (128 − width) / 2. A 100-pixel frame
                // gets left 14.
                int left = 128 - mapFrameW * mapScaleDiv >> 1;
                int top = 128 - mapFrameH * mapScaleDiv >> 1;
                graphics.setClip(left - 1, top - 1, mapFrameW * mapScaleDiv + 3, mapFrameH * mapScaleDiv + 3);
                for (int row = minTileY; row < maxTileY - 4; row++) {
                    for (int col = minTileX; col < maxTileX - 4; col++) {
                        // Colour by tile code, then a unit on a non-empty tile is painted over it:
                        // type 1 red, 2 blue, 3 green, and others white.
                        switch (tileMap[row][col]) {
                            case 0:
                                graphics.setColor(0x191919);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                graphics.setColor(0x646464);
                                break;
                            case 5:
                                graphics.setColor(0x961996);
                                break;
                            case 6:
                            case 8:
                                graphics.setColor(0x969696);
                                break;
                            case 7:
                                graphics.setColor(0xc8c8c8);
                                break;
                            case 10:
                                graphics.setColor(0xffff00);
                                break;
                            default:
                                graphics.setColor(0x96);
                                break;
                        }
                        graphics.fillRect(left + mapDrawX * mapScaleDiv, top + mapDrawY * mapScaleDiv, mapScaleDiv,
                                mapScaleDiv);
                        if (tileMap[row][col] != 0) {
                            mapElemId = Board.unitAt(col, row);
                            if (mapElemId != -1) {
                                if (Board.units[mapElemId][0] == 1) {
                                    graphics.setColor(255, 0, 0);
                                } else if (Board.units[mapElemId][0] == 2) {
                                    graphics.setColor(0, 0, 255);
                                } else if (Board.units[mapElemId][0] == 3) {
                                    graphics.setColor(0, 255, 0);
                                } else {
                                    graphics.setColor(255, 255, 255);
                                }
                                graphics.fillRect(left + mapDrawX * mapScaleDiv, top + mapDrawY * mapScaleDiv,
                                        mapScaleDiv, mapScaleDiv);
                            }
                        }
                        mapDrawX++;
                    }
                    mapDrawX = 0;
                    mapDrawY++;
                }
                // The view rectangle uses the top-left scroll position and a fixed 12-pixel size.
                // This overwrites cursorTileX and cursorTileY, which the free-cursor frame
                // recomputes.
                cursorTileX = GameUtils.scrollX * Tileset.scale >> 16;
                cursorTileY = GameUtils.scrollY * Tileset.scale >> 16;
                graphics.setColor(255, 255, 255);
                graphics.drawRect(left + (cursorTileX - minTileX) * mapScaleDiv,
                        top + (cursorTileY - minTileY) * mapScaleDiv, 12, 12);
                graphics.setColor(75, 75, 150);
                graphics.drawRect(left, top, mapFrameW * mapScaleDiv, mapFrameH * mapScaleDiv);
                graphics.setColor(0);
                graphics.drawRect(left - 1, top - 1, mapFrameW * mapScaleDiv + 2, mapFrameH * mapScaleDiv + 2);
                graphics.setClip(0, 0, 128, 128);
                GameUtils.drawSoftKeys(graphics, 1, -1);
                mapFinished = true;
                return;
            }
        } else {
            // A normal frame must be drawn once before the overview, since mapDrawn only becomes
            // true here.
            mapDrawn = true;
            if (commandMode == 8) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                GameUtils.drawScrollList(graphics, false);
                GameUtils.drawSoftKeys(graphics, -1, 2);
            } else if (commandMode == 5) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.drawString(message, 64, 64, 1 | 16);
                GameUtils.drawSoftKeys(graphics, 4, 3);
            } else if (commandMode != 1) {
                // the open menu has not changed since the last frame
                if (commandMode == 4 && menuOffsetY < 128 && lastMenuY == menuOffsetY
                        && lastMenuCursor == dialogCursor) {
                    return;
                }
                // The skip test above uses these values on the next frame.
                lastMenuY = menuOffsetY;
                lastMenuCursor = dialogCursor;
                graphics.setClip(0, 0, 128, 128);
                Tileset.drawMap(graphics, GameUtils.scrollX, GameUtils.scrollY);
                // Markers blink on the markerBlink cycle; marked, danger and goal tiles all get
                // the same green cross.
                markerBlink++;
                if (markerBlink > 10) {
                    graphics.setClip(0, 0, 128, 128);
                    if (markedTiles != null) {
                        for (int i = 0; i < markedTiles.length; i++) {
                            if (markedTiles[i][0] != -1) {
                                markerX = markedTiles[i][0] * Tileset.tileWidth - GameUtils.scrollX;
                                markerY = markedTiles[i][1] * Tileset.tileHeight - GameUtils.scrollY;
                                // A marker is drawn only when its tile overlaps the view plus the
                                // Tileset.viewExtraX and viewExtraY margins.
                                if (markerX <= 128 + Tileset.viewExtraX && markerY <= 128 + Tileset.viewExtraY
                                        && markerX >= -Tileset.tileWidth && markerY >= -Tileset.tileHeight) {
                                    graphics.setColor(0xff00);
                                    graphics.drawLine(markerX, markerY, markerX + Tileset.tileWidth,
                                            markerY + Tileset.tileHeight);
                                    graphics.drawLine(markerX, markerY + Tileset.tileHeight,
                                            markerX + Tileset.tileWidth, markerY);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < dangerTiles.length; i++) {
                        if (dangerTiles[i][0] != -1) {
                            markerX = dangerTiles[i][0] * Tileset.tileWidth - GameUtils.scrollX;
                            markerY = dangerTiles[i][1] * Tileset.tileHeight - GameUtils.scrollY;
                            if (markerX <= 128 + Tileset.viewExtraX && markerY <= 128 + Tileset.viewExtraY
                                    && markerX >= -Tileset.tileWidth && markerY >= -Tileset.tileHeight) {
                                graphics.setColor(0xff00);
                                graphics.drawLine(markerX, markerY, markerX + Tileset.tileWidth,
                                        markerY + Tileset.tileHeight);
                                graphics.drawLine(markerX, markerY + Tileset.tileHeight, markerX + Tileset.tileWidth,
                                        markerY);
                            }
                        }
                    }
                    for (int i = 0; i < goalCount; i++) {
                        markerX = goalTiles[i][0] * Tileset.tileWidth - GameUtils.scrollX;
                        markerY = goalTiles[i][1] * Tileset.tileHeight - GameUtils.scrollY;
                        if (markerX <= 128 + Tileset.viewExtraX && markerY <= 128 + Tileset.viewExtraY
                                && markerX >= -Tileset.tileWidth && markerY >= -Tileset.tileHeight) {
                            graphics.setColor(0xff00);
                            graphics.drawLine(markerX, markerY, markerX + Tileset.tileWidth,
                                    markerY + Tileset.tileHeight);
                            graphics.drawLine(markerX, markerY + Tileset.tileHeight, markerX + Tileset.tileWidth,
                                    markerY);
                        }
                    }
                    if (markerBlink > 20) {
                        markerBlink = 0;
                    }
                }
                // Effects with a non-zero x fill their tile with a flickering yellow that is
                // re-randomised every frame.
                for (int i = 0; i < Board.effects.length; i++) {
                    if (Board.effects[i][0] != 0) {
                        markerX = Board.effects[i][0] * Tileset.tileWidth - GameUtils.scrollX;
                        markerY = Board.effects[i][1] * Tileset.tileHeight - GameUtils.scrollY;
                        if (markerX <= 128 + Tileset.viewExtraX && markerY <= 128 + Tileset.viewExtraY
                                && markerX >= -Tileset.tileWidth && markerY >= -Tileset.tileHeight) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setColor(180 + GameUtils.nextRandom(55), 180 + GameUtils.nextRandom(55), 0);
                            graphics.fillRect(markerX, markerY, Tileset.tileWidth, Tileset.tileHeight);
                        }
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                GameUtils.textHolder.draw(graphics);
                graphics.setClip(0, 0, 128, 128);
                Board.drawBoard(graphics);
                switch (commandMode) {
                    // The crosshair is centred on the screen: a circle 24 pixels across at (52,
                    // 52) with a dark cross. The inner cross is red for a valid target, green when
                    // a highlight flag is set for the active side, and grey otherwise; the flags
                    // are then cleared.
                    case 2:
                        if (!Board.animating) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setColor(200, 200, GameUtils.nextRandom(50) + 200);
                            graphics.drawArc(52, 52, 24, 24, 0, 360);
                            graphics.setColor(0);
                            graphics.drawLine(58, 69, 68, 59);
                            graphics.drawLine(60, 59, 70, 69);
                            if (targetValid) {
                                graphics.setColor(0xff0000);
                            } else if (highlightSide0 && activeSide == 0) {
                                graphics.setColor(0xff00);
                            } else if (highlightSide1 && activeSide == 1) {
                                graphics.setColor(0xff00);
                            } else {
                                graphics.setColor(0x555555);
                            }
                            highlightSide0 = false;
                            highlightSide1 = false;
                            targetValid = false;
                            graphics.drawLine(59, 69, 69, 59);
                            graphics.drawLine(59, 59, 69, 69);
                        }
                        break;
                    case 4:
                        // The label of the highlighted action appears only while the menu is at
                        // least partly on screen.
                        if (menuOffsetY < 128) {
                            GameUtils.drawOutlinedLines(graphics, menuLabels[menuActionTable[menuIndex][dialogCursor]],
                                    Resources.defaultFont, 64, 64, 1 | 16, 16777215, 0);
                        }
                        break;
                    default:
                        break;
                }
                // During blip placement, hint 4 is re-shown whenever the previous one has faded.
                if (subMode == 2 && hintIndex == -1) {
                    showHint(4);
                }
                // slide the action menu in or out
                if (commandMode == 4 && menuIndex == requestedMenu) {
                    // The menu slides 20 pixels per frame toward 128 − 10 × entries. A 4-entry
                    // menu stops at 88 after 108; a 5-entry menu overshoots to 68 and is clamped
                    // to 78.
                    if (menuOffsetY > 128 - menuActionTable[menuIndex].length * 10) {
                        menuOffsetY -= 20;
                    }
                    if (menuOffsetY < 128 - menuActionTable[menuIndex].length * 10) {
                        menuOffsetY = 128 - menuActionTable[menuIndex].length * 10;
                    }
                } else if (menuOffsetY < 128) {
                    menuOffsetY += 20;
                } else {
                    menuIndex = requestedMenu;
                    dialogCursor = 0;
                }
                // Button colour shows the menu group, and the white outline marks dialogCursor.
                if (menuOffsetY < 128) {
                    for (int i = 0; i < menuActionTable[menuIndex].length; i++) {
                        switch (menuIndex) {
                            case 0:
                            case 4:
                            case 5:
                                graphics.setColor(0x888888);
                                break;
                            case 1:
                            case 2:
                                graphics.setColor(0xff0000);
                                break;
                            case 3:
                                graphics.setColor(0xbbbb00);
                                break;
                            case 6:
                            case 7:
                                graphics.setColor(0xff);
                                break;
                            default:
                                break;
                        }
                        graphics.fillRect(menuOffsetX, menuOffsetY + i * 10, 10, 10);
                        graphics.setColor(0);
                        graphics.drawRect(menuOffsetX, menuOffsetY + i * 10, 10, 10);
                    }
                    graphics.setColor(0xffffff);
                    graphics.drawRect(menuOffsetX, menuOffsetY + dialogCursor * 10, 10, 10);
                }
                drawUnitInfo(graphics);
            } else {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                // Goal progress replaces the briefing text when showBriefing is off. With both
                // goals present, kills sit above the centre and exits below it; a single exit goal
                // is centred.
                if (!showBriefing && (missionParams[2] != 0 || missionParams[1] != 0)) {
                    graphics.setFont(Resources.defaultFont);
                    graphics.setColor(0xccccdd);
                    if (missionParams[2] > 0) {
                        graphics.drawString(killsLabel + " " + unitsKilled + "/" + missionParams[2], 64, 48, 1 | 16);
                        if (missionParams[1] > 0) {
                            graphics.drawString(escapedLabel + " " + marinesExited + "/" + missionParams[1], 64, 80,
                                    1 | 32);
                        }
                    } else if (missionParams[1] > 0) {
                        graphics.drawString(escapedLabel + " " + marinesExited + "/" + missionParams[1], 64, 64, 1 | 32);
                    }
                } else {
                    GameUtils.drawScrollList(graphics, false);
                }
                // Header icons show whose phase it is; the reinforcement pre-phase shows one blip
                // icon instead.
                if (activeSide == 0) {
                    GameUtils.marineIcons[0].setFrame(0);
                    GameUtils.marineIcons[0].draw(graphics, 12, 12);
                    GameUtils.marineIcons[0].setFrame(2);
                    GameUtils.marineIcons[0].draw(graphics, 116, 12);
                } else if (reinforcing) {
                    GameUtils.blipIcon.setFrame(2);
                    GameUtils.blipIcon.draw(graphics, 115, 16);
                } else {
                    GameUtils.alienIcon.setFrame(0);
                    GameUtils.alienIcon.draw(graphics, 12, 12);
                    GameUtils.alienIcon.setFrame(2);
                    GameUtils.alienIcon.draw(graphics, 116, 12);
                }
                graphics.setColor(255, 255, 255);
                // The top line shows reinforcement text, the tutorial title, or the turn with its
                // limit when missionParams[4] is set.
                if (activeSide != 0 && reinforcing) {
                    GameUtils.drawCenteredLines(graphics, reinforceLines, Resources.defaultFont,
                            64 - (GameUtils.blipIcon.getWidth() >> 1), 16, 16777215);
                } else if (tutorialMode) {
                    graphics.drawString(missionTitles[0], 64, 1, 1 | 16);
                } else if (missionParams[4] > 0) {
                    graphics.drawString(turnLabel + " " + turnNumber + "/" + missionParams[4], 64, 1, 1 | 16);
                } else {
                    graphics.drawString(turnLabel + " " + turnNumber, 64, 1, 1 | 16);
                }
                // Soft keys change with whether the mission has goals to toggle and which view is
                // shown.
                if (missionParams[2] == 0 && missionParams[1] == 0) {
                    GameUtils.drawSoftKeys(graphics, -1, 9);
                } else if (showBriefing) {
                    GameUtils.drawSoftKeys(graphics, 11, 9);
                } else {
                    GameUtils.drawSoftKeys(graphics, 12, 9);
                }
            }
            drawHint(graphics);
        }
    }

    /**
     * Turns mission codes into Tileset tile indices, records the bounds of non-empty tiles,
     * applies per-mission tile tweaks, and then adds wall edges and outer corners around the
     * floor. Tileset.tiles is written [x][y] from the [row][column] params.
     */
    public static final void buildTileMap(int[][] params) {
        maxTileX = 0;
        maxTileY = 0;
        // Minimums start at 64 so any non-empty tile lowers them.
        minTileX = 64;
        minTileY = 64;
        for (int i = 0; i < params.length; i++) {
            for (int j = 0; j < params[0].length; j++) {
                switch (params[i][j]) {
                    case 0:
                        Tileset.tiles[j][i] = 0;
                        break;
                    case 1:
                        Tileset.tiles[j][i] = 1;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        Tileset.tiles[j][i] = 2;
                        break;
                    case 5:
                        Tileset.tiles[j][i] = 3;
                        break;
                    case 6:
                    case 8:
                        // Codes 6/8 and 7 choose between two tile variants, depending on whether
                        // the tile to the left is empty.
                        if (params[i][j - 1] == 0) {
                            Tileset.tiles[j][i] = 6;
                        } else {
                            Tileset.tiles[j][i] = 8;
                        }
                        break;
                    case 7:
                        if (params[i][j - 1] == 0) {
                            Tileset.tiles[j][i] = 5;
                        } else {
                            Tileset.tiles[j][i] = 7;
                        }
                        break;
                    case 10:
                        Tileset.tiles[j][i] = 4;
                        break;
                    default:
                        break;
                }
                if (params[i][j] > 0) {
                    if (j > maxTileX) {
                        maxTileX = j;
                    }
                    if (j < minTileX) {
                        minTileX = j;
                    }
                    if (i > maxTileY) {
                        maxTileY = i;
                    }
                    if (i < minTileY) {
                        minTileY = i;
                    }
                }
            }
        }
        // For example, non-empty columns 3 to 40 give minTileX 3 and maxTileX 45.
        maxTileX += 5;
        maxTileY += 5;
        goalCount = 0;
        exitBlocked = false;
        side1Override = false;
        side0Override = false;
        // The campaign row gets fixed tile changes per mission, numbered from 1. In mission 6 the
        // exit at (29, 38) is written into params as code 11 and starts blocked, so side 1's
        // result depends on the exit.
        switch (sideGridCursor) {
            case 1:
                switch (sideGridColumn + 1) {
                    case 1:
                        Tileset.tiles[13][30] = 12;
                        Tileset.tiles[14][30] = 12;
                        Tileset.tiles[15][30] = 12;
                        break;
                    case 4:
                        Tileset.tiles[17][15] = 11;
                        Tileset.tiles[17][26] = 11;
                        break;
                    case 6:
                        Tileset.tiles[29][38] = 10;
                        params[38][29] = 11;
                        exitBlocked = true;
                        side1Override = true;
                        exitX = 29;
                        exitY = 38;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // wall edges next to floor
        for (int i = 1; i < params.length - 1; i++) {
            for (int j = 1; j < params[0].length - 1; j++) {
                // For an empty cell with floor on exactly one horizontal side, the edge tile
                // depends on floor above or below: floor right gives 18, 20 or 24, and floor left
                // gives 17, 19 or 23. Otherwise vertical floor gives 19, 20 or 21 below and 17, 18
                // or 22 above. The first test that matches wins.
                if (params[i][j] == 0) {
                    if (params[i][j - 1] == 0 && params[i][j + 1] != 0) {
                        if (params[i - 1][j] != 0) {
                            Tileset.tiles[j][i] = 18;
                        } else if (params[i + 1][j] != 0) {
                            Tileset.tiles[j][i] = 20;
                        } else {
                            Tileset.tiles[j][i] = 24;
                        }
                    } else if (params[i][j + 1] == 0 && params[i][j - 1] != 0) {
                        if (params[i - 1][j] != 0) {
                            Tileset.tiles[j][i] = 17;
                        } else if (params[i + 1][j] != 0) {
                            Tileset.tiles[j][i] = 19;
                        } else {
                            Tileset.tiles[j][i] = 23;
                        }
                    } else if (params[i - 1][j] == 0 && params[i + 1][j] != 0) {
                        if (params[i][j - 1] != 0) {
                            Tileset.tiles[j][i] = 19;
                        } else if (params[i][j + 1] != 0) {
                            Tileset.tiles[j][i] = 20;
                        } else {
                            Tileset.tiles[j][i] = 21;
                        }
                    } else if (params[i + 1][j] == 0 && params[i - 1][j] != 0) {
                        if (params[i][j - 1] != 0) {
                            Tileset.tiles[j][i] = 17;
                        } else if (params[i][j + 1] != 0) {
                            Tileset.tiles[j][i] = 18;
                        } else {
                            Tileset.tiles[j][i] = 22;
                        }
                    }
                }
            }
        }

        // outer wall corners
        for (int i = 1; i < params.length - 1; i++) {
            for (int j = 1; j < params[0].length - 1; j++) {
                // An empty cell with empty neighbours on two sides and floor diagonally between
                // them becomes corner 25, 26, 27 or 28. This pass runs after the edge pass, so a
                // corner replaces an edge where both apply.
                if (params[i][j] == 0) {
                    if (params[i][j + 1] == 0 && params[i + 1][j] == 0 && params[i + 1][j + 1] != 0) {
                        Tileset.tiles[j][i] = 25;
                    } else if (params[i][j - 1] == 0 && params[i + 1][j] == 0 && params[i + 1][j - 1] != 0) {
                        Tileset.tiles[j][i] = 26;
                    } else if (params[i][j + 1] == 0 && params[i - 1][j] == 0 && params[i - 1][j + 1] != 0) {
                        Tileset.tiles[j][i] = 27;
                    } else if (params[i][j - 1] == 0 && params[i - 1][j] == 0 && params[i - 1][j - 1] != 0) {
                        Tileset.tiles[j][i] = 28;
                    }
                }
            }
        }
    }

    /**
     * Reads a mission resource in a fixed order of sections: header, 64×64 tiles, marked tiles,
     * blips, one type-4 unit, several skipped sections, mission parameters and a spawn table.
     * Units are spawned through Board as they are read. Any exception ends parsing silently, but
     * buildTileMap still runs on whatever tiles were loaded.
     */
    public static final void loadMission(String name, int[][] tiles) {
        try {
            missionStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/MISSIONS_TLV/" + name);
            missionData = new DataInputStream(missionStream);
            // The && stops at the first byte that differs, so the header is one to four bytes
            // long, plus a fifth byte only when all four match.
            if (missionData.readByte() == 1 && missionData.readByte() == 3 && missionData.readByte() == 3
                    && missionData.readByte() == 7) {
                missionData.readByte();
            }
            // A byte and a short come before each section and are discarded, except where the
            // short gives a count.
            missionData.readByte();
            missionData.readShort();
            if (tiles != null) {
                spawnPointCount = 0;
                dangerCount = 0;
                for (int n = 0; n < dangerTiles.length; n++) {
                    dangerTiles[n][0] = -1;
                    dangerTiles[n][1] = -1;
                }
                marineStartCount = 0;
                // All 64 rows are read to keep the stream aligned, but only the first 48 fit
                // tileMap. Each tile read has its own catch, so a short file leaves the remaining
                // tiles unchanged.
                for (int row = 0; row < 64; row++) {
                    for (int col = 0; col < 64; col++) {
                        try {
                            byte tile = missionData.readByte();
                            if (row < 48) {
                                tiles[row][col] = tile;
                                switch (tile) {
                                    case 2:
                                        marineStarts[marineStartCount][0] = 0;
                                        marineStarts[marineStartCount][1] = col;
                                        marineStarts[marineStartCount][2] = row;
                                        marineStartCount++;
                                        break;
                                    case 3:
                                        marineStarts[marineStartCount][0] = 1;
                                        marineStarts[marineStartCount][1] = col;
                                        marineStarts[marineStartCount][2] = row;
                                        marineStartCount++;
                                        break;
                                    case 4:
                                        marineStarts[marineStartCount][0] = 2;
                                        marineStarts[marineStartCount][1] = col;
                                        marineStarts[marineStartCount][2] = row;
                                        marineStartCount++;
                                        break;
                                    case 5:
                                        spawnPoints[spawnPointCount][0] = col;
                                        spawnPoints[spawnPointCount][1] = row;
                                        spawnPointCount++;
                                        break;
                                    case 10:
                                        dangerTiles[dangerCount][0] = col;
                                        dangerTiles[dangerCount][1] = row;
                                        dangerCount++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Marines are spawned once all start tiles are known, since placement follows
                // adjacency between them.
                placeMarines();
            }
            missionData.readByte();
            short markCount = missionData.readShort();
            if (markCount != 0) {
                // The count is in bytes, so 6 bytes give three (x, y) pairs.
                markedTiles = new int[markCount >> 1][2];
                int i = 0;
                for (int j = 0; j < markCount; j += 2) {
                    markedTiles[i][0] = missionData.readByte();
                    markedTiles[i][1] = missionData.readByte();
                    i++;
                }
            } else {
                markedTiles = null;
            }
            missionData.readByte();
            short blipCount = missionData.readShort();
            for (int i = 0; i < blipCount; i += 2) {
                byte tx = missionData.readByte();
                byte ty = missionData.readByte();
                // Tutorial blips add 1 to a smaller random draw.
                if (tutorialMode) {
                    Board.spawnUnit(3, tx, ty, -2, new int[] { GameUtils.nextRandom(6) + 1 });
                } else {
                    Board.spawnUnit(3, tx, ty, -2, new int[] { GameUtils.nextRandom(7) });
                }
            }
            missionData.readByte();
            missionData.readShort();
            byte tx2 = missionData.readByte();
            byte ty2 = missionData.readByte();
            // An x of -1 means the mission has no type-4 unit.
            if (tx2 != -1) {
                Board.spawnUnit(4, tx2, ty2, 2, null);
            }
            missionData.readByte();
            missionData.readShort();
            missionData.readByte();
            missionData.readByte();
            missionData.readByte();
            missionData.readShort();
            missionData.readByte();
            missionData.readByte();
            missionData.readByte();
            missionData.readShort();
            missionData.readByte();
            missionData.readByte();
            missionData.readByte();
            short paramCount = missionData.readShort();
            for (int i = 0; i < paramCount; i++) {
                missionParams[i] = missionData.readByte();
            }
            missionData.readByte();
            short spawnTableSize = missionData.readShort();
            int j = 0;
            // Rows are read three bytes at a time while i < size − 3; a size of 9 reads two rows.
            for (int i = 0; i < spawnTableSize - 3; i += 3) {
                unitSpawnTable[j][0] = missionData.readByte();
                unitSpawnTable[j][1] = missionData.readByte();
                unitSpawnTable[j][2] = missionData.readByte();
                j++;
            }
            missionData.close();
            for (int i = 0; i < 30; i++) {
                Board.clearUnitSlot(i);
            }
        } catch (Exception e) {
        }

        // This runs after the try, so tile graphics and bounds are rebuilt even after a read
        // failure.
        buildTileMap(tileMap);
    }

    /**
     * Shows the action points of selectedUnitIndex in the bottom-right corner, and command points
     * above them when side 0 is using them.
     */
    public static final void drawUnitInfo(Graphics graphics) {
        // The automated side shows its chosen unit, and a human side shows the unit selected
        // through the menu.
        if (commandMode == 0 && selectedUnit > -1 && unitChosen || commandMode != 0 && selectedUnitIndex > -1) {
            shownActionPoints = Board.units[selectedUnitIndex][8];
            GameUtils.drawOutlinedText(graphics, "" + shownActionPoints + " " + actionPointsLabel, null, 126, 124,
                    8 | 32, 16777215, 0);
            if (Board.commandPointsInUse && activeSide == 0) {
                GameUtils.drawOutlinedText(graphics, "" + Board.commandPoints + " " + commandPointsLabel, null, 126,
                        108, 8 | 32, 16777215, 0);
            }
        }
    }

    /**
     * Serialises the phase state into buffer: the reinforcing byte; five ints for side, turn,
     * kills, exits and objectives; exitBlocked and side0Override bytes; twenty parameter ints; an
     * optional marked-tile block; every unit field; two coordinate lists each ended by -1,-1; and
     * the effect triples. readSave must consume exactly this order.
     */
    public static final void packSave() {
        try {
            bufferPos = 0;
            if (reinforcing) {
                buffer[bufferPos] = 1;
            } else {
                buffer[bufferPos] = 0;
            }
            bufferPos++;
            writeInt(activeSide, bufferPos);
            bufferPos += 4;
            writeInt(turnNumber, bufferPos);
            bufferPos += 4;
            writeInt(unitsKilled, bufferPos);
            bufferPos += 4;
            writeInt(marinesExited, bufferPos);
            bufferPos += 4;
            writeInt(objectivesDone, bufferPos);
            bufferPos += 4;
            if (exitBlocked) {
                buffer[bufferPos] = 1;
            } else {
                buffer[bufferPos] = 0;
            }
            bufferPos++;
            if (side0Override) {
                buffer[bufferPos] = 1;
            } else {
                buffer[bufferPos] = 0;
            }
            bufferPos++;
            // The parameters start at byte 23 (1 + 5 × 4 + 2) and end at 103.
            for (int i = 0; i < missionParams.length; i++) {
                writeInt(missionParams[i], bufferPos);
                bufferPos += 4;
            }
            // The flag byte is 0 on its own, or 1 followed by a count byte; the count is cast to a
            // byte, so it must stay below 128.
            if (markedTiles == null) {
                buffer[bufferPos] = 0;
            } else {
                buffer[bufferPos] = 1;
                bufferPos++;
                buffer[bufferPos] = (byte) markedTiles.length;
            }
            bufferPos++;
            if (markedTiles != null) {
                for (int i = 0; i < markedTiles.length; i++) {
                    for (int j = 0; j < markedTiles[0].length; j++) {
                        writeInt(markedTiles[i][j], bufferPos);
                        bufferPos += 4;
                    }
                }
            }
            for (int i = 0; i < Board.units.length; i++) {
                for (int j = 0; j < Board.units[0].length; j++) {
                    writeInt(Board.units[i][j], bufferPos);
                    bufferPos += 4;
                }
            }
            // Tiles with code 6 are listed as (x, y) byte pairs, followed by the destroyed doors
            // from Board, each list ending with -1,-1.
            for (int i = 0; i < tileMap.length; i++) {
                for (int j = 0; j < tileMap[0].length; j++) {
                    if (tileMap[i][j] == 6) {
                        buffer[bufferPos] = (byte) j;
                        bufferPos++;
                        buffer[bufferPos] = (byte) i;
                        bufferPos++;
                    }
                }
            }
            buffer[bufferPos] = -1;
            bufferPos++;
            buffer[bufferPos] = -1;
            bufferPos++;
            for (int i = 0; i < Board.destroyedDoorCount; i++) {
                buffer[bufferPos] = (byte) Board.destroyedDoors[i][0];
                bufferPos++;
                buffer[bufferPos] = (byte) Board.destroyedDoors[i][1];
                bufferPos++;
            }
            buffer[bufferPos] = -1;
            bufferPos++;
            buffer[bufferPos] = -1;
            bufferPos++;
            for (int i = 0; i < Board.effects.length; i++) {
                buffer[bufferPos] = (byte) Board.effects[i][0];
                bufferPos++;
                buffer[bufferPos] = (byte) Board.effects[i][1];
                bufferPos++;
                buffer[bufferPos] = (byte) Board.effects[i][2];
                bufferPos++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the packed buffer as record 1 and notes the current player mode, so that
     * selectSideGrid and loadLevel can match the save later. All 5200 bytes are written, whatever
     * packSave used.
     */
    public static final void writeSave() {
        try {
            if (playerSide1) {
                savedSide1 = true;
                savedHotSeat = false;
            } else if (playerSide2) {
                savedSide1 = false;
                savedHotSeat = false;
            } else {
                savedHotSeat = true;
            }

            rs = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", true);
            // An empty store gets a new record; otherwise record 1 is replaced.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Restores the state written by packSave into the already loaded mission. It reads the fields
     * in the same order, restores code-6 tiles and destroyed doors into tileMap and Tileset, and
     * refills Board's units and effects. Any exception leaves the state partly restored.
     */
    public static final void readSave() {
        try {
            rs = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", false);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            rs.getRecord(1, buffer, 0);
            rs.closeRecordStore();

            bufferPos = 0;
            reinforcing = buffer[bufferPos] == 1;
            bufferPos++;
            activeSide = readInt(bufferPos);
            bufferPos += 4;
            turnNumber = readInt(bufferPos);
            bufferPos += 4;
            unitsKilled = readInt(bufferPos);
            bufferPos += 4;
            marinesExited = readInt(bufferPos);
            bufferPos += 4;
            objectivesDone = readInt(bufferPos);
            bufferPos += 4;
            exitBlocked = buffer[bufferPos] == 1;
            bufferPos++;
            side0Override = buffer[bufferPos] == 1;
            bufferPos++;
            for (int i = 0; i < missionParams.length; i++) {
                missionParams[i] = readInt(bufferPos);
                bufferPos += 4;
            }
            if (buffer[bufferPos] == 1) {
                bufferPos++;
                byte markCount = buffer[bufferPos];
                bufferPos++;
                markedTiles = new int[markCount][2];
                for (int i = 0; i < markCount; i++) {
                    for (int j = 0; j < 2; j++) {
                        markedTiles[i][j] = readInt(bufferPos);
                        bufferPos += 4;
                    }
                }
            } else {
                bufferPos++;
            }
            for (int i = 0; i < Board.units.length; i++) {
                for (int j = 0; j < Board.units[0].length; j++) {
                    Board.units[i][j] = readInt(bufferPos);
                    bufferPos += 4;
                }
            }
            savedX = buffer[bufferPos];
            bufferPos++;
            savedY = buffer[bufferPos];
            bufferPos++;
            while (savedX != -1) {
                tileMap[savedY][savedX] = 6;
                // The tile variant follows the same left-neighbour rule as buildTileMap, which
                // requires tileMap to be loaded first.
                if (tileMap[savedY][savedX - 1] == 0) {
                    Tileset.tiles[savedX][savedY] = 6;
                } else {
                    Tileset.tiles[savedX][savedY] = 8;
                }
                savedX = buffer[bufferPos];
                bufferPos++;
                savedY = buffer[bufferPos];
                bufferPos++;
            }

            savedX = buffer[bufferPos];
            bufferPos++;
            savedY = buffer[bufferPos];
            bufferPos++;
            Board.destroyedDoorCount = 0;
            while (savedX != -1) {
                Board.destroyedDoors[Board.destroyedDoorCount][0] = savedX;
                Board.destroyedDoors[Board.destroyedDoorCount][1] = savedY;
                Board.destroyedDoorCount++;
                // Destroyed door tiles become floor code 1 in both tile tables.
                tileMap[savedY][savedX] = 1;
                Tileset.tiles[savedX][savedY] = 1;
                savedX = buffer[bufferPos];
                bufferPos++;
                savedY = buffer[bufferPos];
                bufferPos++;
            }
            for (int i = 0; i < Board.effects.length; i++) {
                Board.effects[i][0] = buffer[bufferPos];
                bufferPos++;
                Board.effects[i][1] = buffer[bufferPos];
                bufferPos++;
                Board.effects[i][2] = buffer[bufferPos];
                bufferPos++;
            }
        } catch (Exception e) {
        }
    }

    // little-endian
    private static void writeInt(int value, int pos) {
        // For example, 300 (0x12C) is stored as the bytes 44, 1, 0, 0, and -1 as four 0xFF bytes.
        packedByte = (byte) (value & 0xff);
        buffer[pos] = packedByte;
        packedByte = (byte) ((value >> 8) & 0xff);
        buffer[pos + 1] = packedByte;
        packedByte = (byte) ((value >> 16) & 0xff);
        buffer[pos + 2] = packedByte;
        packedByte = (byte) ((value >> 24) & 0xff);
        buffer[pos + 3] = packedByte;
    }

    /**
     * Reads a little-endian int written by writeInt, or returns 0 if the position runs past the
     * buffer.
     */
    private static int readInt(int pos) {
        try {
            byte0 = buffer[pos];
            byte1 = buffer[pos + 1];
            byte2 = buffer[pos + 2];
            byte3 = buffer[pos + 3];
            // Java bytes are signed, so 256 is added to turn each byte into its unsigned 0–255
            // value.
            if (byte0 < 0) {
                byte0 += 256;
            }
            if (byte1 < 0) {
                byte1 += 256;
            }
            if (byte2 < 0) {
                byte2 += 256;
            }
            if (byte3 < 0) {
                byte3 += 256;
            }
            // Negative values survive the round trip: four 255 bytes give 0xFF000000 + 0xFF0000 +
            // 0xFF00 + 0xFF, which overflows to -1.
            return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
        } catch (Exception e) {
            return 0;
        }
    }

    // places marines starting from type-2 squares, following adjacent squares in a chain
    private static void placeMarines() {
        // All placed flags are cleared before any marine is spawned.
        startReset = 0;
        while (startReset < marineStartCount) {
            marineStarts[startReset][3] = 0;
            startReset++;
        }
        // Each pass starts a chain at the first unplaced type-2 start, then repeatedly adds the
        // first unplaced start orthogonally next to the last one placed. A chain follows only its
        // newest end, so side branches stay unplaced for the final loop.
        chainFound = true;
        while (chainFound) {
            chainX = -1;
            chainY = -1;
            chainFound = false;
            startScan = 0;
            while (startScan < marineStartCount) {
                if (marineStarts[startScan][3] != 0 || marineStarts[startScan][0] != 2) {
                    startScan++;
                    continue;
                }
                chainFound = true;
                marineStarts[startScan][3] = 1;
                chainX = marineStarts[startScan][1];
                chainY = marineStarts[startScan][2];
                Board.spawnUnit(1, marineStarts[startScan][1], marineStarts[startScan][2], -2,
                        new int[] { marineStarts[startScan][0] });
                break;
            }
            if (chainFound) {
                chainGrowing = true;
                // For example, starts scanned as (4,5) type 0, (5,5) type 2, (6,5) type 0 and
                // (6,6) type 1 give the order (5,5), (4,5), then (6,5) and (6,6) from the final
                // loop.
                while (chainGrowing) {
                    chainGrowing = false;
                    startScan = 0;
                    while (startScan < marineStartCount) {
                        if (marineStarts[startScan][3] == 0
                                && (Math.abs(marineStarts[startScan][1] - chainX) == 1
                                        && marineStarts[startScan][2] == chainY
                                        || Math.abs(marineStarts[startScan][2] - chainY) == 1
                                                && marineStarts[startScan][1] == chainX)) {
                            chainGrowing = true;
                            marineStarts[startScan][3] = 1;
                            chainX = marineStarts[startScan][1];
                            chainY = marineStarts[startScan][2];
                            Board.spawnUnit(1, marineStarts[startScan][1], marineStarts[startScan][2], -2,
                                    new int[] { marineStarts[startScan][0] });
                            break;
                        }
                        startScan++;
                    }
                }
            }
        }
        // Starts that no chain reached are spawned last, in scan order.
        startScan = 0;
        while (startScan < marineStartCount) {
            if (marineStarts[startScan][3] == 0) {
                Board.spawnUnit(1, marineStarts[startScan][1], marineStarts[startScan][2], -2,
                        new int[] { marineStarts[startScan][0] });
            }
            startScan++;
        }
    }
}
