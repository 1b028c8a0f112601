/*
 * Runs the campaign: a grid of missions to choose from, loading a chosen mission from a bundled
 * resource into a 64 by 64 cell map, a per-frame turn loop for two sides, a result screen and one
 * persisted save record. All state is static and shared with GameAssets, Bootstrap, TileRenderer
 * and the screen classes. startMission loads the file through loadMission, which queues units for
 * placePendingUnits and ends in buildTiles. It then opens the first turn with nextTurn and may
 * overlay loadSave. updateGame and drawGame run each frame, both switching on uiModeHolder;
 * nextTurn swaps sides and calls saveState, and endMission shows the outcome and unlocks missions.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MissionController {
    
    /**
     * Grid cell of the stored save. initMissionSelect moves the cursor onto it, drawMissionSelect
     * highlights it and startMission compares it with selRow and selCol before calling loadSave;
     * -1 matches no cell.
     */
    public static int        savedRow = -1;
    public static int        savedCol = -1;
    /**
     * isStandard and savedAltSide record the side mode a save was written under: isStandard when
     * neither side flag was set, otherwise savedAltSide is true for isTsmSide and false for
     * isGsSide. The three save-matching tests in this class accept the save only when these agree
     * with the current side flags.
     */
    public static boolean    isStandard = false;
    public static boolean    savedAltSide = false;
    /**
     * When true the save above is offered. startMission clears it once loadSave has run, and while
     * it is false initMissionSelect rewrites the two mode flags from the current side flags.
     */
    public static boolean    hasSavedSelection = false;
    
    /**
     * 0 shows the mission grid and takes cursor input; 1 shows the scrolling dialog text of the
     * selected row and only waits for the back key.
     */
    public static int        screenState;
    /**
     * Selected grid cell. Rows differ in length, so selCol is clamped after each row change. Row 0
     * loads tutorial files, and column 0 of every row opens rowDialogs instead of starting a
     * mission.
     */
    public static int        selRow = 0;
    public static int        selCol = 0;
    
    // Campaign selection grids and their flag overlays
    public static byte[][]   gridCurrent;
    /**
     * Cell values as the selection, drawing and unlock code read them: 0 locked, 1 open, 2
     * completed, 3 and 4 the locked and open forms of the column-0 cells. Only 0 and 3 refuse the
     * select key; the unlock code turns 0 into 1 and 3 into 4.
     */
    public static byte[][]   gridMain = {{4, 1, 1, 1}, {4, 1, 1, 1, 0, 0, 0}, {3, 0, 0, 0, 0, 0, 0}};
    /**
     * Same encoding for the grid used when isGsSide is set alone; its row 0 has three cells where
     * gridMain has four.
     */
    public static byte[][]   gridGs = {{4, 1, 1}, {4, 1, 1, 1, 0, 0, 0}, {3, 0, 0, 0, 0, 0, 0}};
    public static byte[][]   flagsCurrent;
    /**
     * Bit flags per cell, drawn over the icons only while ScreenManager.lastState is 1: bit 1 puts
     * campaignExtras frame 2 at the top-left corner, bit 2 frame 0 at the top-right and bit 4
     * frame 1 at the bottom-left.
     */
    public static byte[][]   flagsMain = {{0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
    public static byte[][]   flagsGs = {{0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
    
    // Texts
    public static String     endMessage;
    /**
     * endMessage is drawn on the end-turn prompt; the three labels prefix the turn and progress
     * counters on the turn-start screen.
     */
    public static String     objectiveText;
    public static String     turnLabel;
    public static String     primaryLabel;
    public static String     secondaryLabel;
    /**
     * Indexed by the number given to showPopup; drawPopup draws the chosen entry one string per
     * line.
     */
    public static String[][] popupTexts;
    /**
     * rowDialogs and rowHeaders are indexed by grid row and cellTexts by row and column, so their
     * shapes must match the grids or the selection screen fails on an index.
     */
    public static String[][] rowDialogs;
    public static String[]   rowHeaders;
    public static String[][] cellTexts;
    /**
     * Outcome texts chosen by endMission from isTutorial, tutorialPassed, reinforcementsFlag and
     * the two side flags.
     */
    public static String[]   tutorialWinText;
    public static String[]   tutorialLossText;
    public static String[]   side0WinBothText;
    public static String[]   side1WinBothText;
    public static String[]   side0WinText;
    public static String[]   side1WinText;
    public static String[]   side1WinGsText;
    public static String[]   side0WinGsText;
    
    /**
     * Counts star-key presses on the grid screen; the tenth press runs the unlock loop over both
     * grids and resets the count to 0.
     */
    private static int       animTick = 0;
    /**
     * First selectable and first drawn grid row: 0 exposes the tutorial row, 1 hides it.
     */
    private static int       minSelRow;
    /**
     * Loop counters for drawMissionSelect, kept as fields.
     */
    private static int       drawRow;
    private static int       drawCol;
    /**
     * pulseLevel is the green channel of the selection frame: it falls by one per frame to 99,
     * then rises to 255 and falls again, pulseDown holding the direction.
     */
    private static boolean   pulseDown = false;
    private static int       pulseLevel = 255;
    /**
     * Frame counter that drives the blinking of map markers in drawGame.
     */
    public static int        blinkTick = 0;
    /**
     * Up to four cells that side 0 must each have a unit standing on to win; spawnPoints counts
     * the used entries and buildTiles resets it to 0 before adding the ones a mission needs.
     */
    public static int[][]    spawnCount = new int[4][2];
    public static int        spawnPoints;
    /**
     * Pairs of (column, row) from the mission file, or null when the file holds none. Side 0
     * cannot win while any entry has a non-zero column, entries with a column other than -1 are
     * drawn as markers, and a non-null array also changes how side 1 is judged.
     */
    public static int[][]    reinforcements;
    /**
     * Cells of value 10 in the mission map. loadMission sets unused slots to -1 so drawGame skips
     * them; there are four slots and enemyCount counts those filled.
     */
    public static int[][]    enemySpawns = new int[4][2];
    public static int        enemyCount;
    /**
     * Set by buildTiles for single missions. While objectiveOverride stays true the side tied to
     * the objective cannot win, and once it is false that side wins whatever the other checks
     * said; extraObjective ties it to side 1, specialObjectiveB to side 0.
     */
    public static boolean    extraObjective;
    public static boolean    specialObjectiveB;
    public static boolean    objectiveOverride;
    /**
     * Objective cell that buildTiles records for the missions that use one.
     */
    public static int        exitCol;
    public static int        exitRow;
    /**
     * Up to 20 signed values from the mission file. Used here: index 0 against the count of type-1
     * units, 1, 2 and 3 as the secondary, primary and tertiary targets, 4 as the turn limit, 6 as
     * units deployed per side-1 turn and 8 choosing the starting side.
     */
    public static int[]      missionLimits = new int[20];
    /**
     * Outcome read by endMission: true selects the side-0 texts and grid update, false the side-1
     * ones. checkVictory writes it on decisive results.
     */
    public static boolean    reinforcementsFlag;
    /**
     * Counters compared with missionLimits 2, 1 and 3; startMission zeroes them and the save
     * record stores them.
     */
    public static int        primaryProgress;
    public static int        secondaryProgress;
    public static int        tertiaryProgress;
    
    /**
     * Turn briefings indexed by [selRow][selCol - 1]; briefingsMain is shown on side-0 turns and
     * briefingsAlt on side-1 turns.
     */
    public static String[][][] briefingsMain;
    public static String[][][] briefingsAlt;
    /**
     * Label lines indexed by menu option id, drawn below the screen centre while a menu is open.
     */
    public static String[][]   menuLabels;
    /**
     * 0 or 1. startSide comes from missionLimits[8] and is the side whose turn opens each round;
     * turnNumber advances when the other side ends its turn.
     */
    public static int          activeSide;
    public static int          startSide;
    public static int          turnNumber;
    /**
     * isTutorial is set for row 0 missions; tutorialPassed records whether the first turn end of a
     * tutorial found a victory.
     */
    public static boolean      isTutorial;
    public static boolean      tutorialPassed;
    /**
     * When isGsSide is set updateGame plays side 0 automatically, and when isTsmSide is set it
     * plays side 1; with both set both sides play themselves and the turn-start and end-turn
     * prompts pass at once.
     */
    public static boolean      isGsSide;
    public static boolean      isTsmSide;
    /**
     * Unit driven by the automatic side, or -1; unitLocked keeps it chosen while takeAction keeps
     * returning true.
     */
    public static int          hoverUnit;
    public static boolean      unitLocked;
    
    /**
     * Screen mode read by updateGame and drawGame: 0 automatic side, 1 turn-start screen, 2 free
     * cursor, 3 unit acting, 4 menu, 5 end-turn prompt, 8 result screen.
     */
    private static int          uiModeHolder;
    /**
     * 0 plain cursor, 1 choosing a target for movingUnit, 2 placing deployed units on value-5
     * cells.
     */
    public static int           actionMode;
    
    /**
     * Mission cells indexed [row][col]. TileRenderer.tileMap is indexed the other way round,
     * [col][row], so every paired write in this class swaps the indices.
     */
    public static int[][] mapTiles = new int[64][64];
    
    /**
     * Triples read from the last section of the mission file.
     */
    public static int[][] spawnTable = new int[50][3];
    /**
     * Cells of value 5 found while loading, plus any added by scripted events, thirty slots in
     * all. deployIndex picks the one the manual camera jumps to, and deployRemaining counts units
     * still to place this side-1 turn.
     */
    public static int[][] deployPositions = new int[30][2];
    public static int deployCount;
    public static int deployIndex;
    public static int deployRemaining;
    /**
     * Result of resolveAttack: -2 shows popup 0, and a value equal to movingUnit ends target mode.
     */
    private static int attackOutcome;
    /**
     * Option ids per menu kind. Each id is at once the icon frame, the menuLabels index and the
     * value updateGame's menu handler switches on; kinds 0, 4 and 5 share one handler and all
     * others the second.
     */
    public static int[][] menuOptions = new int[][] {
            {2, 7, 11, 0}, {3, 5, 12, 8, 2}, {3, 9, 12, 2}, {3, 14, 12, 10, 2},
            {2, 11, 1}, {2, 11}, {4, 6, 2}, {4, 13, 2}
    };
    /**
     * menuKind is the menu on screen and requestedMenu the one asked for; drawGame swaps them only
     * once the old menu has slid fully below the screen, and resets menuCursor then.
     */
    public static int menuKind;
    public static int requestedMenu;
    public static int menuCursor;
    public static int menuX = 0;
    /**
     * Top edge of the sliding menu; 220, the screen height, means fully hidden.
     */
    public static int menuY = 220;
    /**
     * Popup index, -1 for none, and its brightness, which starts at 255 and drops by 8 each draw.
     */
    private static int popupIndexHolder = -1;
    private static int popupAlphaHolder = 0;
    /**
     * Map cell under the screen centre, recomputed every frame in cursor mode.
     */
    public static int cursorTileX;
    public static int cursorTileY;
    /**
     * selectedUnit is the unit a menu or action applies to; movingUnit keeps the unit that entered
     * target mode, since the cursor code clears selectedUnit while it moves.
     */
    public static int selectedUnit;
    public static int movingUnit;
    /**
     * Crosshair flags. drawGame clears all three after each draw, so whatever sets them must do so
     * on every frame they should show.
     */
    public static boolean showPlayerHint = false;
    public static boolean showAttackHint = false;
    public static boolean attackPending = false;
    /**
     * Target-mode settings: useRangedRule is passed to canAttack, attackDoor and resolveAttack,
     * isFollowMove selects the flamer path, and skipMove is passed to aimFlamer.
     */
    public static boolean useRangedRule;
    public static boolean isFollowMove;
    public static boolean skipMove;
    
    // ======== Map ========
    public static boolean showingMap;
    /**
     * mapReady stays false until one ordinary game frame has been drawn after the map is opened;
     * mapDrawn stops the map being painted again once it is on screen.
     */
    public static boolean mapReady;
    public static boolean mapDrawn;
    /**
     * Size in cells of the map bounding box, the drawing position counters and the pixels per
     * cell, all set while the map is painted.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDrawX;
    public static int mapDrawY;
    public static int mapUnitIdx;
    public static int mapScale;
    /**
     * Unit under the cursor, or the first unit found for a side; nextTurn and updateGame both
     * reuse it.
     */
    private static int candidateUnitHolder;
    /**
     * Set while a side-1 deployment turn inserted before the first round is running; the end of
     * that turn clears it instead of advancing turnNumber.
     */
    private static boolean reinforcementPendingHolder;
    /**
     * Scroll step in pixels per frame. Index 7 is still; lower indices move left or up and higher
     * ones right or down, faster towards either end.
     */
    public static int[] cursorOffsets = new int[] { -10, -9, -8, -7, -6, -5, -4, 0, 4, 5, 6, 7, 8, 9, 10 };
    /**
     * Indices into cursorOffsets, reset to 7 at each turn start.
     */
    public static int cursorOffX = 7;
    public static int cursorOffY = 7;
    /**
     * Frames the automatic side has gone without acting; past 30 it requests the reserve or ends
     * the turn.
     */
    public static int waitFrames = 0;
    /**
     * Screen position of a marker or flame, reused by each drawing loop.
     */
    public static int drawX;
    public static int drawY;
    /**
     * Bounds of the non-empty cells found by buildTiles. The maxima are stored 5 cells past the
     * last non-empty column and row, which sets the scroll limit and, minus 4, the exclusive end
     * of the map view.
     */
    private static int mapMaxX;
    private static int mapMaxY;
    private static int mapMinX;
    private static int mapMinY;
    /**
     * State of the floor decoration cycle in buildTiles.
     */
    private static int stepCounter;
    private static int stepLimit;
    private static int tileStart;
    private static int tileEnd;
    private static int tileCursor;
    /**
     * Stream over the mission resource, used while loadMission runs.
     */
    public static InputStream         missionStream;
    public static DataInputStream     missionReader;
    /**
     * Scratch values for loadMission: the last position read, section lengths in bytes, the write
     * index into reinforcements and the current cell byte.
     */
    private static int tileY;
    private static int tileX;
    private static int extraBytes;
    private static int unitBytes;
    private static int countBytes;
    private static int extraIndex;
    private static int cellValue;
    /**
     * scoreFont frame drawn by drawUnitInfo.
     */
    private static int unitIcon;
    
    // ======== Save/Load ========
    private static byte[] saveBuffer = new byte[6144];
    /**
     * saveBuffer holds the state saveState builds and loadSave reads back, and writeSave stores
     * all 6144 bytes of it; saveOffset is the running position inside it during either pass.
     */
    private static int saveOffset;
    /**
     * Coordinates read back by loadSave; -1 ends a list.
     */
    private static byte saveX;
    private static byte saveY;
    /**
     * Record store handle, opened and closed within each call.
     */
    private static RecordStore saveStore;
    
    // Scratch bytes for int serialization 
    private static byte scratchByte;
    /**
     * Bytes of an int being read, widened to 0..255.
     */
    private static int byteA;
    private static int byteB;
    private static int byteC;
    private static int byteD;
    
    // ======== Unit placements read from the mission map ========
    private static int[][] pendingUnits = new int[10][4];
    /**
     * pendingUnits lists units found in the map, with room for 10: [0] type from the cell value,
     * [1] column, [2] row, [3] placed flag used by placePendingUnits; pendingCount counts the
     * filled entries.
     */
    private static int pendingCount = 0;
    
    
    /**
     * Chooses the grid and flag overlay from the side flags, gridMain for isTsmSide and for
     * neither. Without a pending save it also writes the mode flags, so the save-matching tests
     * then compare against the current mode.
     */
    public static final void initMissionSelect() {
        screenState = 0;
        if (isTsmSide) {
            gridCurrent = gridMain;
            flagsCurrent = flagsMain;
            
            if (!hasSavedSelection) {
                savedAltSide = true;
                isStandard = false;
            }
        } else if (isGsSide) {
            gridCurrent = gridGs;
            flagsCurrent = flagsGs;
            
            if (!hasSavedSelection) {
                savedAltSide = false;
                isStandard = false;
            }
        } else {
            gridCurrent = gridMain;
            flagsCurrent = flagsMain;
            
            if (!hasSavedSelection) {
                isStandard = true;
            }
        }
        
        // The condition holds only when coming from state 0 with exactly one side flag set; only
        // then may the cursor reach row 0.
        if (ScreenManager.lastState == 0 && (!isGsSide || !isTsmSide) && (isGsSide || isTsmSide)) {
            minSelRow = 0;
        } else {
            minSelRow = 1;
            
            // A cursor left on row 0 by an earlier visit is moved down to the first allowed row.
            if (selRow < minSelRow) {
                selRow = minSelRow;
            }
        }
        
        // Coming from state 0 with a save, the cursor starts on the saved cell, which may undo the
        // row clamp just made.
        if (ScreenManager.lastState == 0 && hasSavedSelection) {
            selRow = savedRow;
            selCol = savedCol;
        }
        
        // With neither side flag row 0 is never allowed, so even a restored cell on it moves to
        // row 1, column 0.
        if (!isGsSide && !isTsmSide && selRow == 0) {
            selRow = 1;
            selCol = 0;
        }
    }
    
    public static final void updateMissionSelect() {
        switch (screenState) {
            case 0: // '\0'
                // Ten presses open every locked mission
                if (GameAssets.keyStar) {
                    GameAssets.keyStar = false;
                    // animTick doubles as the press counter. In both grids values 3 become 4 and 0
                    // become 1, so completed cells keep 2.
                    if (++animTick > 9) {
                        animTick = 0;
                        for (int row = 0; row < gridMain.length; row++) {
                            for (int col = 0; col < gridMain[row].length; col++) {
                                if (gridMain[row][col] == 3) {
                                    gridMain[row][col] = 4;
                                }
                                if (gridMain[row][col] == 0) {
                                    gridMain[row][col] = 1;
                                }
                            }
                            
                        }
                        
                        for (int row = 0; row < gridGs.length; row++) {
                            for (int col = 0; col < gridGs[row].length; col++) {
                                if (gridGs[row][col] == 3) {
                                    gridGs[row][col] = 4;
                                }
                                if (gridGs[row][col] == 0) {
                                    gridGs[row][col] = 1;
                                    
                                }
                            }
                            
                        }
                        
                    }
                    
                }
                
                // Back key: with no side flag it returns to menu screen 0 with the remembered
                // entry selected, otherwise to screen 5, and sets GameScreen.phase to 2 in both
                // cases.
                if (GameAssets.consumeRightPosition()) {
                    MenuScreen.selectedIndex = 1;
                    if (!isGsSide && !isTsmSide) {
                        MenuScreen.screen = 0;
                        MenuScreen.selectedIndex = MenuScreen.savedSelection;
                    } else {
                        MenuScreen.screen = 5;
                    }
                    GameScreen.phase = 2;
                    return;
                }
                // Cells of value 0 or 3 ignore the select key. Column 0 shows that row's dialog in
                // state 1, any other open cell hands control to ScreenManager.lastState.
                if (GameAssets.fireHeld || GameAssets.consumeLeftPosition()) {
                    GameAssets.fireHeld = false;
                    if (gridCurrent[selRow][selCol] != 0 && gridCurrent[selRow][selCol] != 3) {
                        if (selCol == 0) {
                            screenState = 1;
                            GameAssets.wrappedLines = rowDialogs[selRow];
                            GameAssets.setScrollWindow(null, true, 0, 204);
                            return;
                        }
                        GameAssets.screenManager.setState(ScreenManager.lastState);
                    }
                    return;
                }
                
                // Only one direction is handled per frame, in the order up, down, left, right, and
                // each handled key flag is cleared.
                if (GameAssets.keyUp) {
                    GameAssets.keyUp = false;
                    
                    if (selRow > minSelRow) {
                        selRow--;
                    }
                } else if (GameAssets.keyDown) {
                    GameAssets.keyDown = false;
                    
                    if (selRow < gridCurrent.length - 1) {
                        selRow++;
                    }
                } else if (GameAssets.keyLeft) {
                    GameAssets.keyLeft = false;
                    if (selCol > 0) {
                        selCol--;
                    }
                } else if (GameAssets.keyRight) {
                    GameAssets.keyRight = false;
                    
                    if (selCol < gridCurrent[selRow].length - 1) {
                        selCol++;
                    }
                }
                // Moving from row 1, column 6 to row 0 of gridGs, which has three cells, leaves
                // selCol at 2.
                if (selCol >= gridCurrent[selRow].length) {
                    selCol = gridCurrent[selRow].length - 1;
                }
                
            default:
                break;
                
            case 1: // '\001'
                // In state 1 only the back key is read, and it returns to the grid.
                if (GameAssets.consumeRightPosition()) {
                    screenState = 0;
                }
                break;
        }
    }
    
    /**
     * Draws the selection screen over a cleared 176 by 220 clip with the starfield and centred
     * spareImage. Icons are 16 pixels at x = 17 + 21 * col, y = 63 + 26 * row; the selected one
     * gets a pulsing frame and crosshair lines, and title text and soft-key labels depend on the
     * cell's value and whether it is the saved cell.
     */
    public static final void drawMissionSelect(Graphics graphics) {
        if (!GameAssets.textPrepared) {
            GameAssets.prepareText();
        }
        // The whole screen is cleared each frame before anything is drawn.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        
        GameAssets.drawStars(graphics);
        
        if (GameAssets.spareImage != null) {
            // The subtraction binds before the shift, so the image is centred: one 100 pixels wide
            // sits at x = (176 - 100) / 2 = 38. Anchor 20 is TOP|LEFT.
            graphics.drawImage(GameAssets.spareImage, 176 - GameAssets.spareImage.getWidth() >> 1, 220 - GameAssets.spareImage.getHeight() >> 1, 20);
        }
        
        switch (screenState) {
            case 0: // '\0'
                // The colour uses the level before this frame's step.
                graphics.setColor(50, pulseLevel, 50);
                if (pulseDown) {
                    if (++pulseLevel > 254) {
                        pulseDown = false;
                        
                    }
                } else if (--pulseLevel < 100) {
                    pulseDown = true;
                    
                }
                // A 19-pixel frame starting 2 pixels up and left of the icon: for selCol 2 and
                // selRow 1 the icon sits at (59, 89) and the frame at (57, 87).
                graphics.drawRect((17 + selCol * 21) - 2, (63 + selRow * 26) - 2, 19, 19);
                
                // Selection crosshair lines
                graphics.drawLine(17 + selCol * 21 + 8, 0, 17 + selCol * 21 + 8, 63 + selRow * 26 - 2);
                // The four lines run from the screen edges along the icon's middle column and row,
                // stopping 2 pixels short of the icon so the frame stays clear.
                graphics.drawLine(17 + selCol * 21 + 8, 63 + selRow * 26 + 16 + 2, 17 + selCol * 21 + 8, 220);
                graphics.drawLine(0, 63 + selRow * 26 + 8, 17 + selCol * 21 - 2, 63 + selRow * 26 + 8);
                graphics.drawLine(17 + selCol * 21 + 2 + 16, 63 + selRow * 26 + 8, 176, 63 + selRow * 26 + 8);
                
                // Draw grid cells
                drawRow = minSelRow;
                // Rows above minSelRow are neither drawn nor reachable.
                while (drawRow < gridCurrent.length) {
                    drawCol = 0;
                    // Icon frame by value: 3 gives 1, 4 gives 0, 0 gives 3 (5 with isGsSide), and
                    // 1 or 2 give 2 (4 with isGsSide).
                    while (drawCol < gridCurrent[drawRow].length) {
                        // Draw cell icon based on state
                        if (gridCurrent[drawRow][drawCol] == 3) {
                            GameAssets.campaignIcons.setFrame(1);
                        } else if (gridCurrent[drawRow][drawCol] == 4) {
                            GameAssets.campaignIcons.setFrame(0);
                        } else if (gridCurrent[drawRow][drawCol] == 0) {
                            if (isGsSide) {
                                GameAssets.campaignIcons.setFrame(5);
                            } else {
                                GameAssets.campaignIcons.setFrame(3);
                            }
                        } else if (isGsSide) {
                            GameAssets.campaignIcons.setFrame(4);
                        } else {
                            GameAssets.campaignIcons.setFrame(2);
                        }
                        
                        // Saved position highlight
                        if (ScreenManager.lastState != 1 && hasSavedSelection && savedRow == drawRow && savedCol == drawCol && ((isStandard && !isTsmSide && !isGsSide) || (!isStandard && (isTsmSide ^ isGsSide) && ((isTsmSide && savedAltSide) || (isGsSide && !savedAltSide))))) {
                            // The test shows the saved cell only outside state 1 and only when the
                            // stored mode flags match the current side flags; the 18-pixel white
                            // square drawn before the 16-pixel icon leaves a 1-pixel border.
                            graphics.setColor(0xffffff);
                            graphics.fillRect((17 + drawCol * 21) - 1, (63 + drawRow * 26) - 1, 18, 18);
                        }
                        
                        GameAssets.campaignIcons.paint(graphics, 17 + drawCol * 21, 63 + drawRow * 26);
                        // In state 1 the flag bits are drawn on every open cell outside column 0;
                        // otherwise, outside the standard mode, completed cells get the frame-2
                        // marker in the top-left corner.
                        if (ScreenManager.lastState == 1) {
                            if (gridCurrent[drawRow][drawCol] != 0 && drawCol > 0) {
                                if ((flagsCurrent[drawRow][drawCol] & 1) > 0) {
                                    GameAssets.campaignExtras.setFrame(2);
                                    GameAssets.campaignExtras.paint(graphics, (17 + drawCol * 21) - 2, (63 + drawRow * 26) - 2);
                                }
                                if ((flagsCurrent[drawRow][drawCol] & 2) > 0) {
                                    GameAssets.campaignExtras.setFrame(0);
                                    GameAssets.campaignExtras.paint(graphics, (17 + drawCol * 21 + 16) - 6, (63 + drawRow * 26) - 2);
                                }
                                if ((flagsCurrent[drawRow][drawCol] & 4) > 0) {
                                    GameAssets.campaignExtras.setFrame(1);
                                    GameAssets.campaignExtras.paint(graphics, (17 + drawCol * 21) - 2, (63 + drawRow * 26 + 16) - 6);
                                }
                            }
                        } else if (!isStandard && gridCurrent[drawRow][drawCol] == 2) {
                            GameAssets.campaignExtras.setFrame(2);
                            GameAssets.campaignExtras.paint(graphics, (17 + drawCol * 21) - 2, (63 + drawRow * 26) - 2);
                        }
                        drawCol++;
                    }
                    
                    drawRow++;
                }
                
                // Selected row header and cell text
                if (gridCurrent[selRow][selCol] != 0 && gridCurrent[selRow][selCol] != 3) {
                    // The header is anchored 33, BOTTOM|HCENTER, above y 24 and the cell text 17,
                    // TOP|HCENTER, below y 26, both centred on x 88.
                    GameAssets.drawOutlinedString(graphics, rowHeaders[selRow], null, 88, 24, 33, 0xffffff, 0);
                    GameAssets.drawOutlinedString(graphics, cellTexts[selRow][selCol], null, 88, 26, 17, 0xffffff, 0);
                }
                
                if (gridCurrent[selRow][selCol] != 0 && gridCurrent[selRow][selCol] != 3) {
                    // Soft-key label ids: (1, 2) on a column-0 cell, (1, 10) on the saved cell,
                    // (1, 8) on other open cells and (1, -1) on locked ones; the returns skip the
                    // rest of the switch.
                    if (selCol == 0) {
                        GameAssets.drawSoftKeyLabels(graphics, 1, 2);
                        return;
                    }
                    
                    if (ScreenManager.lastState != 1 && hasSavedSelection && savedRow == selRow && savedCol == selCol && ((isStandard && !isTsmSide && !isGsSide) || (!isStandard && (isTsmSide ^ isGsSide) && ((isTsmSide && savedAltSide) || (isGsSide && !savedAltSide))))) {
                        GameAssets.drawSoftKeyLabels(graphics, 1, 10);
                        return;
                    }
                    GameAssets.drawSoftKeyLabels(graphics, 1, 8);
                    
                    return;
                }
                
                // Locked cells get no title text.
                GameAssets.drawSoftKeyLabels(graphics, 1, -1);
                
            default:
                break;
                
            case 1: // '\001'
                // State 1 draws the scrolling dialog that updateMissionSelect put into
                // wrappedLines.
                GameAssets.drawCredits(graphics, false);
                GameAssets.drawSoftKeyLabels(graphics, 1, -1);
                break;
        }
    }
    
    /**
     * Returns to the free cursor with no pending action.
     */
    public static final void resumeCursor() {
        uiModeHolder = 2;
        actionMode = 0;
    }
    
    /**
     * Requests a menu; drawGame slides the current menu off before requestedMenu appears, and
     * updateGame ignores menu keys until it has.
     */
    public static final void openMenu(int menu) {
        requestedMenu = menu;
        uiModeHolder = 4;
    }
    
    /**
     * Opens menu 1 or 6 for a unit, with a variant chosen from its fields: for 1, field 25 equal
     * to 1 gives menu 3, else field 14 equal to 1 gives menu 2; for 6, type field 3 gives menu 7.
     * Any other menu number does nothing, as the switch has no default.
     */
    public static final void openUnitMenu(int menu, int unit) {
        switch (menu) {
            case 1: // '\001'
                if (Bootstrap.units[unit][25] == 1) {
                    requestedMenu = 3;
                    uiModeHolder = 4;
                    return;
                }
                if (Bootstrap.units[unit][14] == 1) {
                    requestedMenu = 2;
                    uiModeHolder = 4;
                    return;
                }
                requestedMenu = menu;
                uiModeHolder = 4;
                return;
                
            case 6: // '\006'
                if (Bootstrap.units[unit][0] == 3) {
                    requestedMenu = 7;
                    uiModeHolder = 4;
                    return;
                }
                requestedMenu = menu;
                uiModeHolder = 4;
                break;
        }
    }
    
    /**
     * Starts popup index at full brightness; drawPopup fades it over the following draws.
     */
    public static final void showPopup(int index) {
        popupIndexHolder = index;
        popupAlphaHolder = 255;
    }
    
    /**
     * Fades by 8 per draw: 255, 247 and so on down to 7 gives 32 visible draws, then the value
     * goes below 0, is clamped and the popup is cleared.
     */
    public static final void drawPopup(Graphics graphics) {
        if (popupIndexHolder != -1 && popupAlphaHolder > 0) {
            // The same value goes into red, green and blue, so the text greys down from white.
            graphics.setColor((popupAlphaHolder << 16) | (popupAlphaHolder << 8) | popupAlphaHolder);
            GameAssets.drawLines(graphics, popupTexts[popupIndexHolder], MenuScreen.font, 88, 40, 17, (popupAlphaHolder << 16) | (popupAlphaHolder << 8) | popupAlphaHolder, 0);
            
            popupAlphaHolder -= 8;
            if (popupAlphaHolder < 0) {
                popupAlphaHolder = 0;
                popupIndexHolder = -1;
            }
        }
    }
    
    /**
     * Sets up the selected mission: resets the board, loads its file, picks the starting side,
     * zeroes progress, pre-places side-1 units when isTsmSide is set, opens the first turn with
     * nextTurn(true) and, if the save belongs to this cell and mode, restores it over the fresh
     * state.
     */
    public static final void startMission() {
        int attempts;
        
        showingMap = false;
        // Any animation left from an earlier mission is stopped before the board is rebuilt.
        Bootstrap.animating = false;
        
        
        // A failing board reset is swallowed so loading still runs.
        try {
            Bootstrap.resetBoard();
        } catch (Exception _ex) {}
        
        try {
            // File names are row_col plus a suffix: row 0, column 2 gives 0_2_TSM.shed with
            // isTsmSide and 0_2_GS.shed otherwise, and row 1, column 3 gives 1_3.shed.
            if (selRow == 0) {
                isTutorial = true;
                if (isTsmSide) {
                    loadMission(String.valueOf(String.valueOf((new StringBuffer("")).append(selRow).append("_").append(selCol)))+"_TSM.shed", mapTiles);
                } else {
                    loadMission(String.valueOf(String.valueOf((new StringBuffer("")).append(selRow).append("_").append(selCol)))+"_GS.shed", mapTiles);
                }
            } else {
                isTutorial = false;
                loadMission(String.valueOf(String.valueOf((new StringBuffer("")).append(selRow).append("_").append(selCol)))+".shed", mapTiles);
            }
        } catch (Exception _ex) {}
        
        // Any non-zero value makes side 1 open each round.
        if (missionLimits[8] == 0) {
            startSide = 0;
        } else {
            startSide = 1;
        }
        
        // A mission starts at turn 1 with the starting side active and the turn-start screen, mode
        // 1, showing.
        turnNumber = 1;
        activeSide = startSide;
        uiModeHolder = 1;
        hoverUnit = -1;
        unitLocked = false;
        selectedUnit = -1;

        primaryProgress = 0;
        secondaryProgress = 0;
        tertiaryProgress = 0;
        
        // missionLimits[6] is read after loadMission has filled it.
        deployRemaining = missionLimits[6];
        // With isTsmSide side 1 places its own units: up to 20 random picks among the deploy
        // cells, each success placing a kind-3 unit with a random value 0 to 6 and counting down
        // deployRemaining; an occupied pick just uses up an attempt.
        if (isTsmSide) {
            attempts = 20;
            do {
                if (deployRemaining <= 0) {
                    break;
                }
                // randomInt(deployCount) picks one of the deploy cells found while loading.
                int slot = GameAssets.randomInt(deployCount);
                if (Bootstrap.isFree(deployPositions[slot][0], deployPositions[slot][1]) && Bootstrap.placeUnit(3, deployPositions[slot][0], deployPositions[slot][1], -1, new int[] {
                        GameAssets.randomInt(7)
                })) {
                    deployRemaining--;
                }
            } while (--attempts > 0);
        }
        
        // endRound runs before the first turn, as nextTurn only calls it when a round closes.
        Bootstrap.endRound();
        nextTurn(true);
        
        ScreenManager.state = 0;
        
        // Same save-matching test as drawMissionSelect. loadSave replaces side, turn, progress and
        // units, so the briefing is chosen again for the restored side; selCol - 1 is used because
        // the briefing arrays start at column 1.
        if (hasSavedSelection && savedRow == selRow && savedCol == selCol && ((isStandard && !isTsmSide && !isGsSide) || (!isStandard && (isTsmSide ^ isGsSide) && ((isTsmSide && savedAltSide) || (isGsSide && !savedAltSide))))) {
            loadSave();
            hasSavedSelection = false;
            
            // Re-set briefing for saved mission
            if (activeSide == 1) {
                GameAssets.wrappedLines = briefingsAlt[selRow][selCol - 1];
            } else {
                GameAssets.wrappedLines = briefingsMain[selRow][selCol - 1];
            }
        }
    }
    
    /**
     * Ends the current turn and opens the next. Unless forced it checks the ending side for
     * victory, ends tutorials and swaps sides; it then picks the briefing, runs scripted events
     * and deployment for side 1, centres the camera, clears selection, shows the turn-start screen
     * and snapshots the game with saveState. Only startMission passes true.
     */
    private static void nextTurn(boolean forced) {
        // A popup from the last turn is dropped and the menu is pushed fully down, so the new turn
        // starts with neither.
        popupIndexHolder = -1;
        menuY = 220;
        
        // A round closes when the side that did not open it ends its turn. With startSide 0: side
        // 0 ends, no count; side 1 ends, endRound runs and turnNumber goes to 2. An inserted
        // side-1 turn clears its flag instead of counting.
        if (activeSide != startSide) {
            Bootstrap.endRound();
            
            if (reinforcementPendingHolder) {
                reinforcementPendingHolder = false;
            } else {
                turnNumber++;
            }
        }
        
        if (!forced) {
            // checkVictory tests the side whose turn is ending. In a tutorial the first turn end
            // finishes the mission either way, with tutorialPassed telling the result.
            if (checkVictory(activeSide)) {
                if (isTutorial) {
                    tutorialPassed = true;
                }
                endMission();
                return;
            }
            
            if (isTutorial) {
                tutorialPassed = false;
                endMission();
                return;
            }
            
            if (activeSide == 0) {
                activeSide = 1;
            } else {
                activeSide = 0;
            }
        }
        
        // Sets up the scrolling text area that the briefing chosen below is shown in.
        GameAssets.setScrollWindow(null, true, 40, 196);
        
        if (activeSide == 1) {
            GameAssets.wrappedLines = briefingsAlt[selRow][selCol - 1];
            
            // Mission event specializations
            if (selRow == 2 && selCol == 6 && turnNumber == 4) {
                missionLimits[6] = 2;
                deployPositions[deployCount][0] = 34;
                deployPositions[deployCount][1] = 18;
                deployCount++;
                deployPositions[deployCount][0] = 34;
                deployPositions[deployCount][1] = 24;
                deployCount++;
                mapTiles[18][34] = 5;
                mapTiles[24][34] = 5;
                TileRenderer.tileMap[34][18] = 3;
                TileRenderer.tileMap[34][24] = 3;
            } else if (selRow == 2 && selCol == 3 && turnNumber == 8) {
                missionLimits[6] = 0;
            }
            
            // deployIndex 0 is where the manual side-1 camera starts.
            deployRemaining = missionLimits[6];
            deployIndex = 0;
            
            // Automatic side 1 gets 10 random placement attempts and then finalizeSpawn; any
            // exception in this block is swallowed and the camera move below still runs.
            if (isTsmSide) {
                try {
                    int attempts = 10;
                    while (deployRemaining > 0) {
                        int slot = GameAssets.randomInt(deployCount);
                        if (Bootstrap.isFree(deployPositions[slot][0], deployPositions[slot][1]) && Bootstrap.placeUnit(3, deployPositions[slot][0], deployPositions[slot][1], -1, new int[] {
                                GameAssets.randomInt(7)
                        })) {
                            deployRemaining--;
                        }
                        if (--attempts <= 0) {
                            break;
                        }
                    }
                    
                    Bootstrap.finalizeSpawn();
                } catch (Exception _ex) {}
                
                // The camera jumps to the unit findNextUnit returns for side 1 from -1.
                candidateUnitHolder = Bootstrap.findNextUnit(activeSide == 0, -1);
                
                if (candidateUnitHolder != -1) {
                    // Centres the camera: column times tileWidth plus the unit's pixel offset in
                    // field 5 plus half a tile, minus 88, half the 176-pixel screen. With 24-pixel
                    // tiles, column 10 and offset 0 that is 240 + 12 - 88 = 164. Rows use field 6
                    // and 110, half of 220.
                    GameAssets.scrollX = Bootstrap.units[candidateUnitHolder][1] * TileRenderer.tileWidth + Bootstrap.units[candidateUnitHolder][5] + (TileRenderer.tileWidth >> 1) - 88;
                    GameAssets.scrollY = Bootstrap.units[candidateUnitHolder][2] * TileRenderer.tileHeight + Bootstrap.units[candidateUnitHolder][6] + (TileRenderer.tileHeight >> 1) - 110;
                    // Clearing the targets makes the jump immediate instead of a scroll.
                    GameAssets.scrollTargetX = -1;
                    GameAssets.scrollTargetY = -1;
                }
            } else {
                // A manual side 1 starts looking at the current deploy cell.
                GameAssets.scrollX = deployPositions[deployIndex][0] * TileRenderer.tileWidth + (TileRenderer.tileWidth >> 1) - 88;
                GameAssets.scrollY = deployPositions[deployIndex][1] * TileRenderer.tileHeight + (TileRenderer.tileHeight >> 1) - 110;
            }
        } else {
            GameAssets.wrappedLines = briefingsMain[selRow][selCol - 1];
            
            candidateUnitHolder = Bootstrap.findNextUnit(activeSide == 0, -1);
            Bootstrap.startAnim();
            
            if (candidateUnitHolder != -1) {
                GameAssets.scrollX = Bootstrap.units[candidateUnitHolder][1] * TileRenderer.tileWidth + Bootstrap.units[candidateUnitHolder][5] + (TileRenderer.tileWidth >> 1) - 88;
                GameAssets.scrollY = Bootstrap.units[candidateUnitHolder][2] * TileRenderer.tileHeight + Bootstrap.units[candidateUnitHolder][6] + (TileRenderer.tileHeight >> 1) - 110;
            }
        }
        
        // Per-turn selection and cursor state are cleared after initTurn; cursor indices at 7 mean
        // no scrolling, and mode 1 shows the turn-start screen.
        Bootstrap.initTurn();
        hoverUnit = -1;
        unitLocked = false;
        selectedUnit = -1;
        movingUnit = -1;
        // Bootstrap's last target and move flag are cleared so nothing from the previous side
        // carries over.
        Bootstrap.lastTarget = -1;
        Bootstrap.moveActive = false;
        GameAssets.scrollTargetX = -1;
        GameAssets.scrollTargetY = -1;
        cursorOffX = 7;
        cursorOffY = 7;
        uiModeHolder = 1;
        actionMode = 0;
        
        // On the first turn, when side 0 opens and side 1 is not automatic, the turn goes to side
        // 1 with reinforcementPendingHolder set: a deployment turn that does not count. When it
        // ends the flag is cleared instead of turnNumber advancing, and side 0 plays turn 1.
        if (forced) {
            if (!isTsmSide && startSide != 1) {
                uiModeHolder = 1;
                actionMode = 0;
                activeSide = 1;
                reinforcementPendingHolder = true;
                GameAssets.wrappedLines = briefingsAlt[selRow][selCol - 1];
            } else {
                reinforcementPendingHolder = false;
            }
        }
        
        // The in-memory snapshot is rebuilt at each turn start; writeSave is what persists it.
        saveState();
        
        try {
            // A collection request and a 250 ms pause end the turn change; an interrupted sleep is
            // ignored.
            System.gc();
            Thread.sleep(250L);
        } catch (Exception _ex) {}
    }
    
    /**
     * Decides whether side is in a winning position. For side 1 it starts from true and fails on
     * the unit count or objective; for side 0 it fails on any unfinished goal. Both branches
     * record decisive outcomes in reinforcementsFlag for endMission, and missions 1_6 and 2_6 have
     * rules of their own.
     */
    public static final boolean checkVictory(int side) {
        boolean result = true;
        
        if (side != 0) {
            int count = 0;
            
            // With reinforcements present, any type-1 unit whose field 25 is 1 blocks the win and
            // nothing is counted; without them, type-1 units are counted.
            for (int u = 0; u < Bootstrap.units.length; u++) {
                if (reinforcements != null) {
                    if (Bootstrap.units[u][0] == 1 && Bootstrap.units[u][25] == 1) {
                        result = false;
                    }
                } else if (Bootstrap.units[u][0] == 1) {
                    count++;
                }
            }
            // Side 1 fails while missionLimits[0] is at most the count, plus secondaryProgress
            // when missionLimits[1] is positive. With limit 3, count 2 and progress 1, 3 <= 3 and
            // side 1 has not won.
            if (missionLimits[1] > 0) {
                if (missionLimits[0] <= count + secondaryProgress) {
                    result = false;
                }
            } else if (missionLimits[0] <= count) {
                result = false;
            }
            
            // extraObjective decides the side-1 result outright: false while objectiveOverride is
            // set, true once it is cleared.
            if (extraObjective && objectiveOverride) {
                result = false;
            } else if (extraObjective && !objectiveOverride) {
                result = true;
            }
            
            // Mission 1_6: once the turn limit is passed without a side-1 win, the mission ends
            // with the side-0 outcome.
            if (!result && selRow == 1 && selCol == 6 && missionLimits[4] > 0 && turnNumber > missionLimits[4]) {
                reinforcementsFlag = true;
                return true;
            }
            if (result) {
                reinforcementsFlag = false;
            }
            return result;
        }
        
        // Side 0 victory check
        if (reinforcements != null) {
            // Any reinforcement entry with a non-zero column blocks side 0.
            for (int i = 0; i < reinforcements.length; i++) {
                if (reinforcements[i][0] != 0) {
                    result = false;
                    break;
                }
            }
        }
        
        // Each positive limit must be reached by its counter: with missionLimits[2] at 3,
        // primaryProgress 2 still fails.
        if (missionLimits[2] > 0 && primaryProgress < missionLimits[2]) {
            result = false;
        }
        if (missionLimits[1] > 0 && secondaryProgress < missionLimits[1]) {
            result = false;
        }
        if (missionLimits[3] > 0 && tertiaryProgress < missionLimits[3]) {
            result = false;
        }
        
        // Every spawnCount cell needs some unit on it; the first empty one fails the check.
        if (spawnPoints > 0) {
            for (int i = 0; i < spawnPoints; i++) {
                int found = 0;
                for (int j = 0; j < Bootstrap.units.length; j++) {
                    if (Bootstrap.units[j][1] == spawnCount[i][0] && Bootstrap.units[j][2] == spawnCount[i][1]) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    result = false;
                    break;
                }
            }
        }
        
        // specialObjectiveB decides the side-0 result the same way: false while objectiveOverride
        // is set, true once it is cleared.
        if (specialObjectiveB && objectiveOverride) {
            result = false;
        } else if (specialObjectiveB && !objectiveOverride) {
            result = true;
        }
        
        // Mission 2_6: reaching the turn limit with secondary progress short ends the mission with
        // the side-1 outcome.
        if (selRow == 2 && selCol == 6 && secondaryProgress < missionLimits[1] && turnNumber >= missionLimits[4]) {
            reinforcementsFlag = false;
            return true;
        }
        
        // Mission 1_6 is never won by side 0 through this check.
        if (selRow == 1 && selCol == 6) {
            result = false;
        }
        
        if (result) {
            reinforcementsFlag = true;
        }
        
        return result;
    }
    
    /**
     * Runs one game frame. The map view and the result screen return early; otherwise it plays
     * Bootstrap's event animation, drives the automatic side, or handles the manual mode in
     * uiModeHolder, and ends by ticking units and effects, clamping the scroll and advancing it.
     */
    public static final void updateGame() {
        // Map view
        if (showingMap) {
            // While the map is open only the back key is read and nothing else updates.
            if (GameAssets.consumeRightPosition()) {
                showingMap = false;
            }
            return;
        }
        
        // Mission result screen
        if (uiModeHolder == 8) {
            if (!GameAssets.textPrepared) {
                GameAssets.prepareText();
            }
            // Select leaves the result screen by setting ScreenManager.state to 2.
            if (GameAssets.consumeLeftPosition()) {
                ScreenManager.state = 2;
            }
            return;
        }
        
        // Modes other than 1, 5 and 8 open settings on the back or right key; the rest of the
        // frame still runs.
        if (uiModeHolder != 5 && uiModeHolder != 1 && uiModeHolder != 8 && (GameAssets.keyBack || GameAssets.consumeRightKey())) {
            GameAssets.keyBack = false;
            GameAssets.textData.openSettings(GameScreen.phase);
            GameScreen.phase = 2;
        }
        
        // Animation playback
        if (Bootstrap.animating) {
            // Phases 0 and 1 wait until neither scroll target is set and then six frames more, as
            // the counter must pass 5; phase 0 then aims the camera at animUnit and phase 1 plays
            // the event. Phase 2 waits six frames and ends the animation. No input is read
            // meanwhile.
            switch (Bootstrap.animPhase) {
                case 0: // '\0'
                    if (GameAssets.scrollTargetX == -1 && GameAssets.scrollTargetY == -1 && ++Bootstrap.animCounter > 5) {
                        Bootstrap.animCounter = 0;
                        Bootstrap.animPhase = 1;
                        if (Bootstrap.animUnit != -1) {
                            GameAssets.scrollTargetX = Bootstrap.units[Bootstrap.animUnit][1] * TileRenderer.tileWidth + Bootstrap.units[Bootstrap.animUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                            GameAssets.scrollTargetY = Bootstrap.units[Bootstrap.animUnit][2] * TileRenderer.tileHeight + Bootstrap.units[Bootstrap.animUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                        }
                    }
                    break;
                    
                case 1: // '\001'
                    if (GameAssets.scrollTargetX == -1 && GameAssets.scrollTargetY == -1 && ++Bootstrap.animCounter > 5) {
                        Bootstrap.animCounter = 0;
                        Bootstrap.animPhase = 2;
                        Bootstrap.playEvent();
                    }
                    break;
                    
                case 2: // '\002'
                    if (++Bootstrap.animCounter > 5) {
                        Bootstrap.animCounter = 0;
                        Bootstrap.animating = false;
                    }
                    break;
            }
        } else {
            // Key 0 cancels the move and returns at once, so units, effects and scrolling do not
            // update this frame.
            if (GameAssets.key0) {
                GameAssets.key0 = false;
                Bootstrap.cancelMove();
                return;
            }
            
            // Automatic unit handling for this side
            if (!isTutorial && uiModeHolder != 1 && (activeSide != 0 || isGsSide) && (activeSide != 1 || isTsmSide)) {
                // The automatic branch runs only after the turn-start screen and never in
                // tutorials, and it forces mode 0 so drawUnitInfo shows the locked unit.
                uiModeHolder = 0;
                
                // Unit selection handling
                if (hoverUnit > -1 && Bootstrap.units[hoverUnit][0] == 0) {
                    // A unit whose type field has dropped to 0 is released.
                    unitLocked = false;
                    hoverUnit = -1;
                    
                }
                // The search continues after the current unit, so each unit gets its turn in
                // order.
                if (!unitLocked) {
                    hoverUnit = Bootstrap.findNextUnit(activeSide == 0, hoverUnit);
                }
                if (hoverUnit != -1) {
                    selectedUnit = hoverUnit;
                    unitLocked = true;
                }
                
                // Camera follow
                if (!Bootstrap.moveActive) {
                    // takeAction returns true while the unit still acts, and the camera follows
                    // it. Otherwise the unit is released and the next one tried; after 31 idle
                    // frames side 0 sets reserveRequested if it is not set yet and waits again,
                    // and any other case ends the turn.
                    if (Bootstrap.takeAction(hoverUnit, true)) {
                        waitFrames = 0;
                        
                        GameAssets.scrollTargetX = (Bootstrap.units[hoverUnit][1] * TileRenderer.tileWidth + Bootstrap.units[hoverUnit][5] + (TileRenderer.tileWidth >> 1)) - 88;
                        GameAssets.scrollTargetY = Bootstrap.units[hoverUnit][2] * TileRenderer.tileHeight + Bootstrap.units[hoverUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                    } else {
                        unitLocked = false;
                        if (++waitFrames > 30) {
                            if (activeSide == 0 && !Bootstrap.reserveRequested) {
                                Bootstrap.reserveRequested = true;
                                waitFrames = 0;
                            } else {
                                waitFrames = 0;
                                hoverUnit = -1;
                                nextTurn(false);
                            }
                        }
                    }
                } else if (hoverUnit != -1) {
                    GameAssets.scrollTargetX = Bootstrap.units[hoverUnit][1] * TileRenderer.tileWidth + Bootstrap.units[hoverUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                    GameAssets.scrollTargetY = Bootstrap.units[hoverUnit][2] * TileRenderer.tileHeight + Bootstrap.units[hoverUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                }
            } else {
                switch (uiModeHolder) {
                    case 1: // '\001'
                        // Select, or both side flags set, leaves the turn-start screen for the
                        // cursor; a manual side 1 starts in deployment.
                        if ((isGsSide && isTsmSide) || GameAssets.fireHeld || GameAssets.consumeLeftPosition()) {
                            GameAssets.fireHeld = false;
                            uiModeHolder = 2;
                            if (activeSide == 1 && !isTsmSide) {
                                actionMode = 2;
                            }
                        }
                        break;
                        
                    case 2: // '\002'
                        // Cursor acceleration, only while no scroll target is pending. Holding
                        // left from index 7 steps to 6, 5 and on to 0, scrolling 4, 5 and up to 10
                        // pixels a frame; pressing the other way jumps straight to 6 or 8, and
                        // with no key the index drifts back one step a frame to 7.
                        if (GameAssets.scrollTargetX == -1 && GameAssets.scrollTargetY == -1) {
                            if (GameAssets.keyLeft) {
                                if (cursorOffX > 7) {
                                    cursorOffX = 6;
                                } else if (--cursorOffX < 0) {
                                    cursorOffX = 0;
                                }
                            } else if (GameAssets.keyRight) {
                                if (cursorOffX < 7) {
                                    cursorOffX = 8;
                                } else if (++cursorOffX >= cursorOffsets.length) {
                                    cursorOffX = cursorOffsets.length - 1;
                                }
                            } else if (cursorOffX > 7) {
                                cursorOffX--;
                            } else if (cursorOffX < 7) {
                                cursorOffX++;
                            }
                            
                            if (GameAssets.keyUp) {
                                if (cursorOffY > 7) {
                                    cursorOffY = 6;
                                } else if (--cursorOffY < 0) {
                                    cursorOffY = 0;
                                }
                            } else if (GameAssets.keyDown) {
                                if (cursorOffY < 7) {
                                    cursorOffY = 8;
                                } else if (++cursorOffY >= cursorOffsets.length) {
                                    cursorOffY = cursorOffsets.length - 1;
                                }
                            } else if (cursorOffY > 7) {
                                cursorOffY--;
                            } else if (cursorOffY < 7) {
                                cursorOffY++;
                            }
                            
                            // The scroll moves directly by the table value; the clamp at the end
                            // of the frame keeps it inside the map.
                            GameAssets.scrollX = GameAssets.scrollX + cursorOffsets[cursorOffX];
                            GameAssets.scrollY = GameAssets.scrollY + cursorOffsets[cursorOffY];
                        }
                        
                        // Screen centre to cell: scroll plus half the screen, times
                        // TileRenderer.scale, shifted right 16, a fixed-point multiply.
                        cursorTileX = ((GameAssets.scrollX + 88) * TileRenderer.scale) >> 16;
                        cursorTileY = ((GameAssets.scrollY + 110) * TileRenderer.scale) >> 16;
                        candidateUnitHolder = Bootstrap.unitAt(cursorTileX, cursorTileY);
                        
                        // attackPending only previews for the crosshair. The flamer path needs an
                        // empty cell or a unit of another type within flamerReaches; the other
                        // target mode tests canAttack on a unit of another type, or attackDoor
                        // with commit false on an empty cell or the attacker's own.
                        if (actionMode == 1) {
                            if (isFollowMove) {
                                if ((candidateUnitHolder == -1 || (candidateUnitHolder != -1 && candidateUnitHolder != movingUnit && Bootstrap.units[movingUnit][0] != Bootstrap.units[candidateUnitHolder][0])) && Bootstrap.flamerReaches(movingUnit, cursorTileX, cursorTileY)) {
                                    attackPending = true;
                                }
                            } else {
                                if (candidateUnitHolder != -1 && candidateUnitHolder != movingUnit) {
                                    if (Bootstrap.units[movingUnit][0] != Bootstrap.units[candidateUnitHolder][0]) {
                                        attackPending = Bootstrap.canAttack(movingUnit, candidateUnitHolder, useRangedRule);
                                    }
                                } else if (Bootstrap.attackDoor(movingUnit, cursorTileX, cursorTileY, useRangedRule, false)) {
                                    attackPending = true;
                                }
                            }
                        } else if (actionMode == 2 && mapTiles[cursorTileY][cursorTileX] == 5) {
                            // In deployment the crosshair marks cells of value 5.
                            attackPending = true;
                        }
                        
                        // Deploy mode navigation
                        if (actionMode == 2) {
                            // Owed blips that no entry point can take are given up
                            int entry = 0;
                            // entry reaches deployCount only when every deploy cell holds a unit;
                            // then an inserted turn ends at once, while a normal turn falls back
                            // to mode 0.
                            while (entry < deployCount && Bootstrap.unitAt(deployPositions[entry][0], deployPositions[entry][1]) != -1) {
                                entry++;
                            }
                            if (entry == deployCount) {
                                if (reinforcementPendingHolder) {
                                    nextTurn(false);
                                    return;
                                }
                                actionMode = 0;
                            }
                            // Pound steps back and star forward through the deploy cells, wrapping
                            // at both ends, and set the scroll target there.
                            if (GameAssets.keyPound) {
                                GameAssets.keyPound = false;
                                if (--deployIndex < 0) {
                                    deployIndex = deployCount - 1;
                                }
                                GameAssets.scrollTargetX = deployPositions[deployIndex][0] * TileRenderer.tileWidth + (TileRenderer.tileWidth >> 1) - 88;
                                GameAssets.scrollTargetY = deployPositions[deployIndex][1] * TileRenderer.tileHeight + (TileRenderer.tileHeight >> 1) - 110;
                            } else if (GameAssets.keyStar) {
                                GameAssets.keyStar = false;
                                if (++deployIndex >= deployCount) {
                                    deployIndex = 0;
                                }
                                GameAssets.scrollTargetX = deployPositions[deployIndex][0] * TileRenderer.tileWidth + (TileRenderer.tileWidth >> 1) - 88;
                                GameAssets.scrollTargetY = deployPositions[deployIndex][1] * TileRenderer.tileHeight + (TileRenderer.tileHeight >> 1) - 110;
                            }
                        }
                        
                        // Select commits what the preview showed: flamer, door attack, unit attack
                        // or placement, or on the plain cursor picks a unit of the active side and
                        // opens its menu.
                        if (GameAssets.fireHeld) {
                            GameAssets.fireHeld = false;
                            switch (actionMode) {
                                case 1: // '\001'
                                    if (isFollowMove && attackPending) {
                                        if (Bootstrap.aimFlamer(movingUnit, skipMove, cursorTileX, cursorTileY)) {
                                            Bootstrap.fireFlamer(movingUnit, cursorTileX, cursorTileY);
                                            
                                        }
                                    } else if (candidateUnitHolder == -1) {
                                        Bootstrap.attackDoor(movingUnit, cursorTileX, cursorTileY, useRangedRule, true);
                                    } else if (candidateUnitHolder != movingUnit && Bootstrap.units[movingUnit][0] != Bootstrap.units[candidateUnitHolder][0] && Bootstrap.canAttack(movingUnit, candidateUnitHolder, useRangedRule)) {
                                        // -2 shows popup 0; a result equal to movingUnit clears
                                        // the selection and leaves target mode.
                                        attackOutcome = Bootstrap.resolveAttack(movingUnit, candidateUnitHolder, useRangedRule);
                                        if (attackOutcome == -2) {
                                            showPopup(0);
                                        } else if (attackOutcome == movingUnit) {
                                            selectedUnit = -1;
                                            actionMode = 0;
                                            uiModeHolder = 2;
                                        }
                                    }
                                    break;
                                    
                                case 2: // '\002'
                                    // Placement needs a value-5 cell and a successful placeUnit;
                                    // placing the last owed unit ends an inserted turn or leaves
                                    // deployment mode.
                                    if (mapTiles[cursorTileY][cursorTileX] == 5 && Bootstrap.placeUnit(3, cursorTileX, cursorTileY, -1, new int[] {
                                            GameAssets.randomInt(7)
                                    })) {
                                        if (--deployRemaining <= 0) {
                                            if (reinforcementPendingHolder) {
                                                nextTurn(false);
                                                return;
                                            }
                                            actionMode = 0;
                                        }
                                    }
                                    break;
                                    
                                default:
                                    if (candidateUnitHolder != -1) {
                                        // Side 0 may pick only type-1 units and gets menu 1; side
                                        // 1 picks any other type and gets menu 6.
                                        if (activeSide == 0) {
                                            if (Bootstrap.units[candidateUnitHolder][0] == 1) {
                                                selectedUnit = candidateUnitHolder;
                                                openUnitMenu(1, selectedUnit);
                                            }
                                        } else if (Bootstrap.units[candidateUnitHolder][0] != 1) {
                                            selectedUnit = candidateUnitHolder;
                                            openUnitMenu(6, selectedUnit);
                                        }
                                    }
                                    break;
                            }
                        }
                        
                        // Back key
                        if (!Bootstrap.moveActive && GameAssets.consumeRightPosition()) {
                            // Back, ignored while a move runs: target mode returns to the
                            // attacker's unit menu, deployment opens menu 5, and the plain cursor
                            // opens menu 0 or 4 by side.
                            if (actionMode == 1) {
                                uiModeHolder = 3;
                                selectedUnit = movingUnit;
                                actionMode = 0;
                                if (activeSide == 0) {
                                    openUnitMenu(1, selectedUnit);
                                } else {
                                    openUnitMenu(6, selectedUnit);
                                }
                            } else if (actionMode == 2) {
                                openMenu(5);
                            } else if (activeSide == 0) {
                                openMenu(0);
                            } else {
                                openMenu(4);
                            }
                        }
                        
                        // Pound and star centre the camera on the unit findNextUnit or
                        // findPrevUnit gives from -1, and return to the plain cursor with no
                        // selection.
                        if (GameAssets.keyPound) {
                            GameAssets.keyPound = false;
                            selectedUnit = Bootstrap.findNextUnit(activeSide == 0, -1);
                            uiModeHolder = 2;
                            actionMode = 0;
                            if (selectedUnit != -1) {
                                GameAssets.scrollTargetX = Bootstrap.units[selectedUnit][1] * TileRenderer.tileWidth + Bootstrap.units[selectedUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                                GameAssets.scrollTargetY = Bootstrap.units[selectedUnit][2] * TileRenderer.tileHeight + Bootstrap.units[selectedUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                            }
                            selectedUnit = -1;
                        } else if (GameAssets.keyStar) {
                            GameAssets.keyStar = false;
                            selectedUnit = Bootstrap.findPrevUnit(activeSide == 0, -1);
                            uiModeHolder = 2;
                            actionMode = 0;
                            if (selectedUnit != -1) {
                                GameAssets.scrollTargetX = Bootstrap.units[selectedUnit][1] * TileRenderer.tileWidth + Bootstrap.units[selectedUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                                GameAssets.scrollTargetY = Bootstrap.units[selectedUnit][2] * TileRenderer.tileHeight + Bootstrap.units[selectedUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                            }
                            selectedUnit = -1;
                        }
                        break;
                        
                    case 3: // '\003'
                        // In mode 3 the selected unit acts every frame through takeAction, with
                        // the camera and cursor cell following it.
                        switch (actionMode) {
                            case 0: // '\0'
                                Bootstrap.takeAction(selectedUnit, false);
                                if (selectedUnit != -1) {
                                    GameAssets.scrollTargetX = Bootstrap.units[selectedUnit][1] * TileRenderer.tileWidth + Bootstrap.units[selectedUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                                    GameAssets.scrollTargetY = Bootstrap.units[selectedUnit][2] * TileRenderer.tileHeight + Bootstrap.units[selectedUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                                    cursorTileX = Bootstrap.units[selectedUnit][1];
                                    cursorTileY = Bootstrap.units[selectedUnit][2];
                                }
                                break;
                        }
                        
                        if (!Bootstrap.moveActive && GameAssets.consumeRightPosition()) {
                            if (activeSide == 0) {
                                openUnitMenu(1, selectedUnit);
                            } else {
                                openUnitMenu(6, selectedUnit);
                            }
                        }
                        
                        // Cycling here starts from the selected unit rather than from -1.
                        if (GameAssets.keyPound) {
                            GameAssets.keyPound = false;
                            selectedUnit = Bootstrap.findNextUnit(activeSide == 0, selectedUnit);
                            uiModeHolder = 2;
                            actionMode = 0;
                            GameAssets.scrollTargetX = Bootstrap.units[selectedUnit][1] * TileRenderer.tileWidth + Bootstrap.units[selectedUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                            GameAssets.scrollTargetY = Bootstrap.units[selectedUnit][2] * TileRenderer.tileHeight + Bootstrap.units[selectedUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                            selectedUnit = -1;
                        } else if (GameAssets.keyStar) {
                            GameAssets.keyStar = false;
                            selectedUnit = Bootstrap.findPrevUnit(activeSide == 0, selectedUnit);
                            uiModeHolder = 2;
                            actionMode = 0;
                            GameAssets.scrollTargetX = Bootstrap.units[selectedUnit][1] * TileRenderer.tileWidth + Bootstrap.units[selectedUnit][5] + (TileRenderer.tileWidth >> 1) - 88;
                            GameAssets.scrollTargetY = Bootstrap.units[selectedUnit][2] * TileRenderer.tileHeight + Bootstrap.units[selectedUnit][6] + (TileRenderer.tileHeight >> 1) - 110;
                            selectedUnit = -1;
                        }
                        break;
                        
                    case 4: // '\004'
                        // Keys are read only once the menu on screen is the one requested, so a
                        // menu still sliding in or out cannot be used.
                        if (requestedMenu == menuKind) {
                            if (GameAssets.keyDown) {
                                GameAssets.keyDown = false;
                                // The cursor wraps: past the last option it goes to 0, and above 0
                                // to the last.
                                if (++menuCursor >= menuOptions[menuKind].length) {
                                    menuCursor = 0;
                                }
                            } else if (GameAssets.keyUp) {
                                GameAssets.keyUp = false;

                                if (--menuCursor < 0) {
                                    menuCursor = menuOptions[menuKind].length - 1;
                                }
                            } else if (GameAssets.consumeLeftKey() || GameAssets.fireHeld) {
                                GameAssets.fireHeld = false;
                                switch (menuKind) {
                                    case 0: // '\0'
                                    case 4: // '\004'
                                    case 5: // '\005'
                                        // Shared options: 0 and 1 open the end-turn prompt, 2
                                        // returns to the cursor, 7 requests the reserve, and 11
                                        // opens the map view, which waits for one ordinary frame
                                        // through mapReady.
                                        switch (menuOptions[menuKind][menuCursor]) {
                                            case 0: // '\0'
                                            case 1: // '\001'
                                                uiModeHolder = 5;
                                                break;
                                                
                                            case 2: // '\002'
                                                uiModeHolder = 2;
                                                break;
                                                
                                            case 7: // '\007'
                                                Bootstrap.reserveRequested = true;
                                                uiModeHolder = 2;
                                                break;
                                                
                                            case 11: // '\013'
                                                showingMap = true;
                                                mapReady = false;
                                                mapDrawn = false;
                                                break;
                                                
                                            default:
                                                break;
                                        }
                                        break;
                                        
                                    case 1: // '\001'
                                    case 2: // '\002'
                                    case 3: // '\003'
                                    case 6: // '\006'
                                    case 7: // '\007'
                                        // Unit options: 2 deselects, 3 and 4 let the unit act in
                                        // mode 3, 5 and 14 start target mode with the ranged rule
                                        // (14 as flamer if canUseFlamer allows), 6 and 12 start it
                                        // without, 8 overwatch, 9 reopens the menu after clearJam,
                                        // 10 guard, 13 reveal.
                                        switch (menuOptions[menuKind][menuCursor]) {
                                            case 2: // '\002'
                                                selectedUnit = -1;
                                                uiModeHolder = 2;
                                                break;
                                                
                                            case 3: // '\003'
                                            case 4: // '\004'
                                                actionMode = 0;
                                                uiModeHolder = 3;
                                                break;
                                                
                                            case 5: // '\005'
                                                actionMode = 1;
                                                uiModeHolder = 2;
                                                movingUnit = selectedUnit;
                                                useRangedRule = true;
                                                isFollowMove = false;
                                                skipMove = false;
                                                break;
                                                
                                            // skipMove keeps whatever value it had here.
                                            case 6: // '\006'
                                            case 12: // '\f'
                                                actionMode = 1;
                                                uiModeHolder = 2;
                                                movingUnit = selectedUnit;
                                                useRangedRule = false;
                                                isFollowMove = false;
                                                break;
                                                
                                            case 8: // '\b'
                                                // Overwatch closes the menu only when Bootstrap
                                                // accepts it.
                                                if (Bootstrap.takeOverwatch(selectedUnit)) {
                                                    selectedUnit = -1;
                                                    uiModeHolder = 2;
                                                }
                                                break;
                                                
                                            case 9: // '\t'
                                                if (Bootstrap.clearJam(selectedUnit)) {
                                                    openUnitMenu(1, selectedUnit);
                                                }
                                                break;
                                                
                                            case 10: // '\n'
                                                // Falls back to movingUnit when no unit is selected.
                                                if (selectedUnit != -1) {
                                                    Bootstrap.takeGuard(selectedUnit);
                                                } else {
                                                    Bootstrap.takeGuard(movingUnit);
                                                }
                                                break;
                                                
                                            case 13: // '\r'
                                                // The blip is revealed and the cursor returns with
                                                // no selection.
                                                Bootstrap.revealBlip(selectedUnit, true);
                                                selectedUnit = -1;
                                                uiModeHolder = 2;
                                                break;
                                                
                                            case 14: // '\016'
                                                if (Bootstrap.canUseFlamer(selectedUnit, false)) {
                                                    actionMode = 1;
                                                    uiModeHolder = 2;
                                                    movingUnit = selectedUnit;
                                                    useRangedRule = true;
                                                    isFollowMove = true;
                                                    skipMove = false;
                                                }
                                                break;
                                                
                                            default:
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        break;
                        
                    case 5: // '\005'
                        // End-turn prompt: back returns to the cursor; select, or both side flags
                        // set, ends the turn.
                        if (GameAssets.consumeRightPosition()) {
                            uiModeHolder = 2;
                            break;
                        }
                        if ((isTsmSide && isGsSide) || GameAssets.consumeLeftPosition()) {
                            nextTurn(false);
                            
                        }
                        break;
                        
                    default:
                        break;
                }
            }
        }
        
        // Units and effects update every frame that gets this far, in manual and automatic modes
        // alike.
        Bootstrap.tickUnits();
        GameAssets.effects.update();
        
        // Scroll clamp
        if (GameAssets.scrollX < 0) {
            GameAssets.scrollX = 0;
        } else if (GameAssets.scrollX > mapMaxX * TileRenderer.tileWidth - 176) {
            GameAssets.scrollX = mapMaxX * TileRenderer.tileWidth - 176;
        }
        if (GameAssets.scrollY < 0) {
            GameAssets.scrollY = 0;
        } else if (GameAssets.scrollY > mapMaxY * TileRenderer.tileHeight - 220) {
            GameAssets.scrollY = mapMaxY * TileRenderer.tileHeight - 220;
        }
        
        GameAssets.updateScroll();
    }
    
    /**
     * Shows the outcome text, records progress in a grid, switches to the result screen and calls
     * textData.saveSlot(0). Only a side-0 outcome without isGsSide marks gridMain and unlocks
     * missions, and only a side-1 outcome with isGsSide alone marks gridGs.
     */
    public static final void endMission() {
        GameAssets.setScrollWindow(null, true, 40, 196);
        
        if (isTutorial) {
            if (tutorialPassed) {
                GameAssets.wrappedLines = tutorialWinText;
                // A passed tutorial marks its cell completed in whichever grid is current.
                gridCurrent[selRow][selCol] = 2;
            } else {
                GameAssets.wrappedLines = tutorialLossText;
            }
        } else {
            // reinforcementsFlag true selects the side-0 texts; with both side flags set only text
            // is chosen, in either outcome.
            if (reinforcementsFlag) {
                if (isGsSide && isTsmSide) {
                    GameAssets.wrappedLines = side0WinBothText;
                } else if (isGsSide && !isTsmSide) {
                    GameAssets.wrappedLines = side0WinGsText;
                } else {
                    GameAssets.wrappedLines = side0WinText;
                    gridMain[selRow][selCol] = 2;
                    unlockMissions(true);
                }
            } else if (isGsSide && isTsmSide) {
                GameAssets.wrappedLines = side1WinBothText;
            } else if (isGsSide && !isTsmSide) {
                GameAssets.wrappedLines = side1WinGsText;
                gridGs[selRow][selCol] = 2;
                unlockMissions(false);
            } else {
                GameAssets.wrappedLines = side1WinText;
            }
            
        }
        
        // Mode 8 makes updateGame wait for select and drawGame show the text prepared here.
        ScreenManager.state = 0;
        uiModeHolder = 8;
        GameAssets.prepareText();
        GameAssets.textData.saveSlot(0);
    }
    
    /**
     * Opens further missions once earlier ones are completed (2). Row 1 columns 1 to 3 must all be
     * done; then row 1 columns 4 to 6 open; once those are done, row 2's column 0 and columns 1 to
     * 3 open; once those are done, row 2 columns 4 to 6 open while none of them is completed. Only
     * locked cells change. Finishing 1_3 after 1_1 and 1_2 opens 1_4 to 1_6.
     */
    private static void unlockMissions(boolean main) {
        if (main) {
            if (gridMain[1][1] != 2 || gridMain[1][2] != 2 || gridMain[1][3] != 2) {
                return;
            }
            if (gridMain[1][4] != 2 || gridMain[1][5] != 2 || gridMain[1][6] != 2) {
                if (gridMain[1][4] == 0) {
                    gridMain[1][4] = 1;
                }
                if (gridMain[1][5] == 0) {
                    gridMain[1][5] = 1;
                }
                if (gridMain[1][6] == 0) {
                    gridMain[1][6] = 1;
                }
                return;
            }
            if (gridMain[2][1] != 2 || gridMain[2][2] != 2 || gridMain[2][3] != 2) {
                if (gridMain[2][0] == 3) {
                    gridMain[2][0] = 4;
                }
                if (gridMain[2][1] == 0) {
                    gridMain[2][1] = 1;
                }
                if (gridMain[2][2] == 0) {
                    gridMain[2][2] = 1;
                }
                if (gridMain[2][3] == 0) {
                    gridMain[2][3] = 1;
                }
                return;
            }
            if (gridMain[2][4] != 2 && gridMain[2][5] != 2 && gridMain[2][6] != 2) {
                if (gridMain[2][4] == 0) {
                    gridMain[2][4] = 1;
                }
                if (gridMain[2][5] == 0) {
                    gridMain[2][5] = 1;
                }
                if (gridMain[2][6] == 0) {
                    gridMain[2][6] = 1;
                }
                return;
            }
        } else {
            // Same steps for gridGs.
            if (gridGs[1][1] != 2 || gridGs[1][2] != 2 || gridGs[1][3] != 2) {
                return;
            }
            if (gridGs[1][4] != 2 || gridGs[1][5] != 2 || gridGs[1][6] != 2) {
                if (gridGs[1][4] == 0) {
                    gridGs[1][4] = 1;
                }
                if (gridGs[1][5] == 0) {
                    gridGs[1][5] = 1;
                }
                if (gridGs[1][6] == 0) {
                    gridGs[1][6] = 1;
                }
                return;
            }
            if (gridGs[2][1] != 2 || gridGs[2][2] != 2 || gridGs[2][3] != 2) {
                if (gridGs[2][0] == 3) {
                    gridGs[2][0] = 4;
                }
                if (gridGs[2][1] == 0) {
                    gridGs[2][1] = 1;
                }
                if (gridGs[2][2] == 0) {
                    gridGs[2][2] = 1;
                }
                if (gridGs[2][3] == 0) {
                    gridGs[2][3] = 1;
                }
                return;
            }
            if (gridGs[2][4] != 2 && gridGs[2][5] != 2 && gridGs[2][6] != 2) {
                if (gridGs[2][4] == 0) {
                    gridGs[2][4] = 1;
                }
                if (gridGs[2][5] == 0) {
                    gridGs[2][5] = 1;
                }
                if (gridGs[2][6] == 0) {
                    gridGs[2][6] = 1;
                }
                return;
            }
        }
    }
    
    // ======== Map View ========
    public static final void drawGame(Graphics graphics) {
        // Map view, painted once per opening after an ordinary frame has set mapReady. The scale
        // starts at 5 pixels per cell and shrinks until the box fits 168 by 212: 40 by 30 cells
        // fails at 5 (200 > 168) and fits at 4 (160 by 120).
        if (showingMap && mapReady) {
            if (!mapDrawn) {
                // mapMaxX holds the last column plus 5, so mapMaxX - 4 is one past the last
                // non-empty column.
                mapWidth = mapMaxX - 4 - mapMinX;
                mapHeight = mapMaxY - 4 - mapMinY;
                mapDrawX = 0;
                mapDrawY = 0;
                mapScale = 5;
                while (mapWidth * mapScale > 168 || mapHeight * mapScale > 212) {
                    if (--mapScale < 1) {
                        mapScale = 1;
                        break;
                    }
                }
                
                // The origin centres the box; the subtraction binds before the shift.
                int originX = 176 - mapWidth * mapScale >> 1;
                int originY = 220 - mapHeight * mapScale >> 1;
                graphics.setClip(originX - 1, originY - 1, mapWidth * mapScale + 3, mapHeight * mapScale + 3);
                
                for (int mr = mapMinY; mr < mapMaxY - 4; mr++) {
                    for (int mc = mapMinX; mc < mapMaxX - 4; mc++) {
                        // Colours by cell value: 0 dark, 1 to 4 grey, 6 and 8 lighter, 7 lightest,
                        // 5 purple, 10 yellow, anything else blue.
                        switch (mapTiles[mr][mc]) {
                            case 0: // '\0'
                                graphics.setColor(25, 25, 25);
                                break;
                                
                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                                graphics.setColor(100, 100, 100);
                                break;
                                
                            case 6: // '\006'
                            case 8: // '\b'
                                graphics.setColor(150, 150, 150);
                                break;
                                
                            case 7: // '\007'
                                graphics.setColor(200, 200, 200);
                                break;
                                
                            case 5: // '\005'
                                graphics.setColor(150, 25, 150);
                                break;

                            case 10: // '\n'
                                graphics.setColor(255, 255, 0);
                                break;
                                
                            default:
                                graphics.setColor(0, 0, 150);
                                break;
                        }
                        
                        graphics.fillRect(originX + mapDrawX * mapScale, originY + mapDrawY * mapScale, mapScale, mapScale);
                
                        // A unit on a non-empty cell becomes a dark square with an inner square
                        // coloured by type: 1 red, 2 blue, 3 green, others white. At scale 4 the
                        // inner square is 2 pixels.
                        if (mapTiles[mr][mc] != 0) {
                            mapUnitIdx = Bootstrap.unitAt(mc, mr);
                    
                            if (mapUnitIdx != -1) {
                                graphics.setColor(25, 25, 25);
                                graphics.fillRect(originX + mapDrawX * mapScale, originY + mapDrawY * mapScale, mapScale, mapScale);
                        
                                if (Bootstrap.units[mapUnitIdx][0] == 1) {
                                    graphics.setColor(255, 0, 0);
                                } else if (Bootstrap.units[mapUnitIdx][0] == 2) {
                                    graphics.setColor(0, 0, 255);
                                } else if (Bootstrap.units[mapUnitIdx][0] == 3) {
                                    graphics.setColor(0, 255, 0);
                                } else {
                                    graphics.setColor(255, 255, 255);
                                }
                        
                                graphics.fillRect(originX + (mapDrawX * mapScale + 1), originY + (mapDrawY * mapScale + 1), mapScale - 2, mapScale - 2);
                            }
                        }
                        
                        mapDrawX++;
                    }
                    
                    mapDrawX = 0;
                    mapDrawY++;
                }
                
                // Draw cursor position
                cursorTileX = (GameAssets.scrollX * TileRenderer.scale) >> 16;
                // This uses the top-left of the view, not its centre, and overwrites cursorTileX
                // and cursorTileY, which updateGame recomputes in cursor mode.
                cursorTileY = (GameAssets.scrollY * TileRenderer.scale) >> 16;
                graphics.setColor(255, 255, 255);
                // The view rectangle is a fixed 16 by 20 pixels whatever the scale.
                graphics.drawRect(originX + (cursorTileX - mapMinX) * mapScale, originY + (cursorTileY - mapMinY) * mapScale, 16, 20);
                graphics.setColor(75, 75, 150);
                // Two outlines frame the map, the outer one black.
                graphics.drawRect(originX, originY, mapWidth * mapScale, mapHeight * mapScale);
                graphics.setColor(0);
                graphics.drawRect(originX - 1, originY - 1, mapWidth * mapScale + 2, mapHeight * mapScale + 2);
                // The full-screen clip is restored before the soft keys.
                graphics.setClip(0, 0, 176, 220);
                GameAssets.drawSoftKeyLabels(graphics, 1, -1);
                mapDrawn = true;
                return;
            }
        } else {
            // Any frame not showing the map marks it ready, so the map is painted on the frame
            // after it is opened.
            mapReady = true;
            
            // Result screen frame: side 0 without isGsSide, side 1 with isGsSide alone, and by
            // activeSide when both flags are set.
            if (uiModeHolder == 8) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (!isGsSide) {
                    drawSide0Frame(graphics);
                } else if (!isTsmSide) {
                    drawSide1Frame(graphics);
                } else if (activeSide == 0) {
                    drawSide0Frame(graphics);
                } else {
                    drawSide1Frame(graphics);
                }
                
                GameAssets.drawCredits(graphics, false);
                
                GameAssets.drawSoftKeyLabels(graphics, -1, 2);
                return;
            }
            
            // End-turn prompt on a black screen with the active side's frame.
            if (uiModeHolder == 5) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                
                if (activeSide == 0) {
                    drawSide0Frame(graphics);
                } else {
                    drawSide1Frame(graphics);
                }
                
                graphics.setColor(0xffffff);
                // endMessage is centred at (88, 110) with anchor 17, TOP|HCENTER.
                graphics.drawString(endMessage, 88, 110, 17);
                GameAssets.drawSoftKeyLabels(graphics, 4, 3);
                return;
            }
            
            // Normal play draws tiles, blinking markers, flames, effects, units, the side frame,
            // crosshair or menu label, the sliding menu, unit info and the popup, in that order,
            // so later items cover earlier ones.
            if (uiModeHolder != 1) {
                graphics.setClip(0, 0, 176, 220);
                TileRenderer.render(graphics, GameAssets.scrollX, GameAssets.scrollY);
                
                // Markers blink: shown for half of a 20-frame cycle
                if (++blinkTick > 10) {
                    // Markers show while blinkTick runs from 11 to 21; at 21 the counter goes back
                    // to 0.
                    graphics.setClip(0, 0, 176, 220);
                    
                    if (reinforcements != null) {
                        for (int i = 0; i < reinforcements.length; i++) {
                            if (reinforcements[i][0] != -1) {
                                drawX = reinforcements[i][0] * TileRenderer.tileWidth - GameAssets.scrollX;
                                drawY = reinforcements[i][1] * TileRenderer.tileHeight - GameAssets.scrollY;
                                
                                // A marker is drawn only when its cell's top-left lies between one
                                // tile before the screen edge and the screen size plus
                                // TileRenderer's origin; the icon is offset 12 pixels into the
                                // cell.
                                if (drawX <= 176 + TileRenderer.originX && drawY <= 220 + TileRenderer.originY && drawX >= -TileRenderer.tileWidth && drawY >= -TileRenderer.tileHeight) {
                                    
                                    GameAssets.tacmapIcons.setFrame(2);
                                    GameAssets.tacmapIcons.paint(graphics, drawX + 12, drawY + 12);
                                }
                            }
                        }
                     
                    }

                    for (int i = 0; i < enemySpawns.length; i++) {
                        if (enemySpawns[i][0] != -1) {
                            drawX = enemySpawns[i][0] * TileRenderer.tileWidth - GameAssets.scrollX;
                            drawY = enemySpawns[i][1] * TileRenderer.tileHeight - GameAssets.scrollY;
                            if (drawX <= 176 + TileRenderer.originX && drawY <= 220 + TileRenderer.originY && drawX >= -TileRenderer.tileWidth && drawY >= -TileRenderer.tileHeight) {
                                GameAssets.tacmapIcons.setFrame(3);
                                GameAssets.tacmapIcons.paint(graphics, drawX + 12, drawY + 12);
                            }
                        }
                    }
                    
                    // Draw spawn point markers
                    for (int i = 0; i < spawnPoints; i++) {
                        drawX = spawnCount[i][0] * TileRenderer.tileWidth - GameAssets.scrollX;
                        drawY = spawnCount[i][1] * TileRenderer.tileHeight - GameAssets.scrollY;

                        if (drawX <= 176 + TileRenderer.originX && drawY <= 220 + TileRenderer.originY && drawX >= -TileRenderer.tileWidth && drawY >= -TileRenderer.tileHeight) {
                            GameAssets.tacmapIcons.setFrame(4);
                            GameAssets.tacmapIcons.paint(graphics, drawX + 12, drawY + 12);
                        }
                    }
                    
                    if (blinkTick > 20) {
                        blinkTick = 0;
                    }
                }
                
                // Flame entries with a zero column are skipped; the flame animation advances once
                // per frame whatever is drawn.
                for (int i = 0; i < Bootstrap.flames.length; i++) {
                    if (Bootstrap.flames[i][0] != 0) {
                        drawX = Bootstrap.flames[i][0] * TileRenderer.tileWidth - GameAssets.scrollX;
                        drawY = Bootstrap.flames[i][1] * TileRenderer.tileHeight - GameAssets.scrollY;
  
                        if (drawX <= 176 + TileRenderer.originX && drawY <= 220 + TileRenderer.originY && drawX >= -TileRenderer.tileWidth && drawY >= -TileRenderer.tileHeight) {
                            graphics.setClip(0, 0, 176, 220);
                            GameAssets.tacmapFlames.paint(graphics, drawX, drawY);
                        }
                    }
                }
                GameAssets.tacmapFlames.nextFrame();
               
                
                graphics.setClip(0, 0, 176, 220);
                GameAssets.effects.render(graphics);
                graphics.setClip(0, 0, 176, 220);
                Bootstrap.render(graphics);
                
                if (activeSide == 0) {
                    drawSide0Frame(graphics);
                } else {
                    drawSide1Frame(graphics);
                }
                
                switch (uiModeHolder) {
                    case 2: // '\002'
                        // The crosshair is hidden during animations; a possible target takes
                        // priority, then a side hint, then the plain cursor.
                        if (!Bootstrap.animating) {
                            if (attackPending) {
                                GameAssets.crosshair.setSequence(2);
                            } else if (showPlayerHint && activeSide == 0) {
                                GameAssets.crosshair.setSequence(1);
                            } else if (showAttackHint && activeSide == 1) {
                                GameAssets.crosshair.setSequence(1);
                            } else {
                                GameAssets.crosshair.setSequence(0);
                            }
                            
                            showPlayerHint = false;
                            showAttackHint = false;
                            attackPending = false;
                            
                            GameAssets.crosshair.paint(graphics, 88, 110);
                            GameAssets.crosshair.nextFrame();
                        }
                        break;

                    case 4: // '\004'
                        // The label of the option under the cursor is drawn in white below the
                        // screen centre.
                        GameAssets.drawLines(graphics, menuLabels[menuOptions[menuKind][menuCursor]], MenuScreen.font, 88, 140, 17, 16777215, 0);
                        break;
                }
                
                // Deployment keeps its hint showing by restarting popup 4 each time the last one
                // has faded.
                if (actionMode == 2 && popupIndexHolder == -1) {
                    showPopup(4);
                }
                
                // The menu rises 16 pixels a frame to 220 minus its height, and otherwise sinks
                // back; only once fully hidden does menuKind become requestedMenu. Four options of
                // 20 pixels rise in five frames, from 220 to 140.
                if (uiModeHolder == 4 && menuKind == requestedMenu) {
                    if (menuY > 220 - (menuOptions[menuKind].length * GameAssets.iconOn.getHeight())) {
                        menuY -= 16;
                    }
                } else if (menuY < 220) {
                    menuY += 16;
                } else {
                    menuKind = requestedMenu;
                    menuCursor = 0;
                }
                
                // The current menu is painted every frame, even when hidden below 220; the cursor
                // option uses the highlighted icon set.
                for (int i = 0; i < menuOptions[menuKind].length; i++) {
                    if (i == menuCursor) {
                        GameAssets.iconOn.setFrame(menuOptions[menuKind][i]);
                        GameAssets.iconOn.paint(graphics, menuX, menuY + i * GameAssets.iconOn.getHeight());
                    } else {
                        GameAssets.iconOff.setFrame(menuOptions[menuKind][i]);
                        GameAssets.iconOff.paint(graphics, menuX, menuY + i * GameAssets.iconOff.getHeight());
                    }
                }
                
                // The cap icon shows when the active side is not one the side flags make
                // automatic.
                if ((activeSide == 0 && !isGsSide) || (activeSide == 1 && !isTsmSide)) {
                    GameAssets.capIcons.paint(graphics, menuX, menuY - GameAssets.capIcons.getHeight());
                    GameAssets.capIcons.nextFrame();
                }
                
                drawUnitInfo(graphics);
                drawPopup(graphics);
                return;
            }
            
            // Turn start screen
            if (!isTsmSide || !isGsSide) {
                // Turn-start screen, not drawn when both sides are automatic. Progress reads
                // label, count and target, such as "label 2/3", with primary on the bottom line
                // and secondary above it when both exist.
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                
                GameAssets.drawCredits(graphics, false);
                
                graphics.setColor(14540287);
                if (missionLimits[2] > 0) {
                    graphics.drawString(String.valueOf(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(primaryLabel))).append(" ").append(primaryProgress).append("/").append(missionLimits[2])))), 88, 204, 33);
                    if (missionLimits[1] > 0) {
                        graphics.drawString(String.valueOf(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(secondaryLabel))).append(" ").append(secondaryProgress).append("/").append(missionLimits[1])))), 88, 188, 33);
                    }
                } else if (missionLimits[1] > 0) {
                    graphics.drawString(String.valueOf(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(secondaryLabel))).append(" ").append(secondaryProgress).append("/").append(missionLimits[1])))), 88, 204, 33);
                }
                
                graphics.setColor(255, 255, 255);
                // An inserted side-1 turn shows objectiveText; otherwise the turn is shown, as
                // "label 3/10" when missionLimits[4] is set.
                if (activeSide != 0 && reinforcementPendingHolder) {
                    graphics.drawString(objectiveText, 88, 26, 17);
                } else if (missionLimits[4] > 0) {
                    graphics.drawString(String.valueOf(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(turnLabel))).append(" ").append(turnNumber).append("/").append(missionLimits[4])))), 88, 26, 17);
                } else {
                    graphics.drawString(String.valueOf(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(turnLabel))).append(" ").append(turnNumber)))), 88, 26, 17);
                }
                
                if (activeSide == 0) {
                    drawSide0Frame(graphics);
                } else {
                    drawSide1Frame(graphics);
                }
                
                GameAssets.drawSoftKeyLabels(graphics, -1, 9);
            }
        }
    }
    
    /**
     * Turns mission cells into renderer tiles, finds the bounds of the non-empty area, adds
     * per-mission objects and objective state, then dresses empty cells next to the map with edge
     * and corner tiles. It writes TileRenderer.tileMap, indexed [col][row], and for objective
     * cells also the given map.
     */
    public static final void buildTiles(int[][] map) {
        // Minima start at 64 and maxima at 0 so the first non-empty cell sets both.
        mapMaxX = 0;
        mapMaxY = 0;
        mapMinX = 64;
        mapMinY = 64;
        stepCounter = 0;
        stepLimit = 10;
        tileStart = 13;
        tileEnd = 16;
        tileCursor = tileStart;
        
        // tileMap entries for values not listed keep whatever they held before.
        for (int row = 0; row < map.length; row++) {
            for (int col = 0; col < map[0].length; col++) {
                switch (map[row][col]) {
                    case 0: // '\0'
                        TileRenderer.tileMap[col][row] = 0;
                        break;
                        
                    case 1: // '\001'
                        // Every eleventh floor cell cycles through tiles 13..16
                        if (++stepCounter > stepLimit) {
                            // The counter carries across rows in scan order, so the pattern runs
                            // on from one row into the next.
                            TileRenderer.tileMap[col][row] = tileCursor;
                            if (++tileCursor > tileEnd) {
                                tileCursor = tileStart;
                            }
                            stepCounter = 0;
                        } else {
                            TileRenderer.tileMap[col][row] = 1;
                        }
                        break;
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                        TileRenderer.tileMap[col][row] = 2;
                        break;
                        
                    case 5: // '\005'
                        TileRenderer.tileMap[col][row] = 3;
                        break;
                        
                    case 6: // '\006'
                    case 8: // '\b'
                        // Values 6 and 8, and 7, each pick one of two tiles by whether the cell to
                        // the left is empty.
                        if (map[row][col - 1] == 0) {
                            TileRenderer.tileMap[col][row] = 6;
                        } else {
                            TileRenderer.tileMap[col][row] = 8;
                        }
                        break;
                        
                    case 7: // '\007'
                        if (map[row][col - 1] == 0) {
                            TileRenderer.tileMap[col][row] = 5;
                        } else {
                            TileRenderer.tileMap[col][row] = 7;
                            
                        }
                        break;
                    case 10: // '\n'
                        TileRenderer.tileMap[col][row] = 4;
                        break;

                    default:
                        break;
                }
                
                // Bounds cover every cell with a value above 0.
                if (map[row][col] > 0) {
                    if (col > mapMaxX) {
                        mapMaxX = col;
                    }
                    if (col < mapMinX) {
                        mapMinX = col;
                    }
                    if (row > mapMaxY) {
                        mapMaxY = row;
                    }
                    if (row < mapMinY) {
                        mapMinY = row;
                    }
                }
            }
        }
        
        // The 5-cell margin sets how far past the map the view may scroll.
        mapMaxX += 5;
        mapMaxY += 5;
        // Objective state is reset for every mission before the switch below sets it.
        spawnPoints = 0;
        objectiveOverride = false;
        extraObjective = false;
        specialObjectiveB = false;
        
        // Mission extras. tileMap takes [col][row], so tileMap[29][38] and map[38][29] are one
        // cell; cells changed in map take value 11, and 2_1 asks for a unit on (34, 21), next to
        // its marked cell at (35, 21).
        switch (selRow) {
            case 1: // '\001'
                switch (selCol) {
                    case 1: // '\001'
                        // Mission 1_1 sets columns 13 to 15 of row 30 to tile 12; 1_4 sets two
                        // tile-11 cells.
                        TileRenderer.tileMap[13][30] = 12;
                        TileRenderer.tileMap[14][30] = 12;
                        TileRenderer.tileMap[15][30] = 12;
                        break;
                        
                    case 4: // '\004'
                        TileRenderer.tileMap[17][15] = 11;
                        TileRenderer.tileMap[17][26] = 11;
                        break;
                        
                    case 6: // '\006'
                        // Mission 1_6 marks its exit cell and holds the side-1 result through
                        // objectiveOverride.
                        TileRenderer.tileMap[29][38] = 10;
                        map[38][29] = 11;
                        objectiveOverride = true;
                        extraObjective = true;
                        exitCol = 29;
                        exitRow = 38;
                        break;

                    default:
                        break;
                }
                break;
                
            case 2: // '\002'
                switch (selCol) {
                    case 1: // '\001'
                        TileRenderer.tileMap[35][21] = 12;
                        map[21][35] = 11;
                        spawnCount[spawnPoints][0] = 34;
                        spawnCount[spawnPoints][1] = 21;
                        spawnPoints++;
                        break;
                        
                    case 5: // '\005'
                        // Mission 2_5 does the same for side 0 through specialObjectiveB.
                        TileRenderer.tileMap[27][9] = 12;
                        map[9][27] = 11;
                        objectiveOverride = true;
                        specialObjectiveB = true;
                        exitCol = 27;
                        exitRow = 9;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        
        // Wall edges around empty cells
        for (int row = 1; row < map.length - 1; row++) {
            // The outer rows and columns are skipped so every neighbour index is valid. Only empty
            // cells change and the first rule that matches wins: an empty cell with an empty left
            // neighbour, a non-empty one to its right and one above gets 18.
            for (int col = 1; col < map[0].length - 1; col++) {
                if (map[row][col] == 0) {
                    if (map[row][col - 1] == 0 && map[row][col + 1] != 0) {
                        if (map[row - 1][col] != 0) {
                            TileRenderer.tileMap[col][row] = 18;
                        } else if (map[row + 1][col] != 0) {
                            TileRenderer.tileMap[col][row] = 20;
                        } else {
                            TileRenderer.tileMap[col][row] = 24;
                        }
                    } else if (map[row][col + 1] == 0 && map[row][col - 1] != 0) {
                        if (map[row - 1][col] != 0) {
                            TileRenderer.tileMap[col][row] = 17;
                        } else if (map[row + 1][col] != 0) {
                            TileRenderer.tileMap[col][row] = 19;
                        } else {
                            TileRenderer.tileMap[col][row] = 23;
                        }
                    } else if (map[row - 1][col] == 0 && map[row + 1][col] != 0) {
                        if (map[row][col - 1] != 0) {
                            TileRenderer.tileMap[col][row] = 19;
                        } else if (map[row][col + 1] != 0) {
                            TileRenderer.tileMap[col][row] = 20;
                        } else {
                            TileRenderer.tileMap[col][row] = 21;
                        }
                    } else if (map[row + 1][col] == 0 && map[row - 1][col] != 0) {
                        if (map[row][col - 1] != 0) {
                            TileRenderer.tileMap[col][row] = 17;
                        } else if (map[row][col + 1] != 0) {
                            TileRenderer.tileMap[col][row] = 18;
                        } else {
                            TileRenderer.tileMap[col][row] = 22;
                        }
                    }
                }
            }
        }
        
        // Outer corners
        for (int row = 1; row < map.length - 1; row++) {
            // Runs after the edge pass, so a cell matching both ends with the corner tile. An
            // empty cell whose right and lower neighbours are empty but whose lower-right diagonal
            // is not gets 25.
            for (int col = 1; col < map[0].length - 1; col++) {
                if (map[row][col] == 0) {
                    if (map[row][col + 1] == 0 && map[row + 1][col] == 0 && map[row + 1][col + 1] != 0) {
                        TileRenderer.tileMap[col][row] = 25;
                    } else if (map[row][col - 1] == 0 && map[row + 1][col] == 0 && map[row + 1][col - 1] != 0) {
                        TileRenderer.tileMap[col][row] = 26;
                    } else if (map[row][col + 1] == 0 && map[row - 1][col] == 0 && map[row - 1][col + 1] != 0) {
                        TileRenderer.tileMap[col][row] = 27;
                    } else if (map[row][col - 1] == 0 && map[row - 1][col] == 0 && map[row - 1][col - 1] != 0) {
                        TileRenderer.tileMap[col][row] = 28;
                    }
                }
            }
        }
    }
    
    /**
     * Reads a mission resource in sections of a tag byte, a big-endian 16-bit length and data:
     * header, the 64 by 64 cell map with its units, deploy and marker cells, reinforcement pairs,
     * side-1 unit positions, one single unit, three further records, mission limits and spawn
     * table. Any failure abandons the rest, but buildTiles still runs.
     */
    public static final void loadMission(String missionFile, int[][] map) {
        try {
            // ======== Read mission file header ========
            missionStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/MISSIONS_TLV/" + missionFile);
            missionReader = new DataInputStream(missionStream);
            
            // The header check consumes one to five bytes, reading on only while each byte matches
            // the next expected value.
            int header1 = missionReader.readByte();
            if (header1 == 1) {
                header1 = missionReader.readByte();
                if (header1 == 3) {
                    header1 = missionReader.readByte();
                    if (header1 == 3) {
                        header1 = missionReader.readByte();
                        if (header1 == 7) {
                            header1 = missionReader.readByte();
                        }
                    }
                }
            }
            
            // Tag and length of the map section, not checked.
            missionReader.readByte();
            missionReader.readShort();
            
            // ======== Read tile map data ========
            if (map != null) {
                // Lists and counters are reset only when a map is passed.
                deployCount = 0;
                enemyCount = 0;
                
                for (int i = 0; i < enemySpawns.length; i++) {
                    enemySpawns[i][0] = -1;
                    enemySpawns[i][1] = -1;
                }
                
                pendingCount = 0;
                
                // Cells come row by row as signed bytes; a failed read is caught per cell, leaving
                // that cell as it was.
                for (int row = 0; row < 64; row++) {
                    for (int col = 0; col < 64; col++) {
                        try {
                            cellValue = missionReader.readByte();
                            map[row][col] = cellValue;
                            
                            switch (cellValue) {
                                // Values 2, 3 and 4 queue units of type 0, 1 and 2, 5 adds a
                                // deploy cell, 10 a marker cell; the value stays in the map in
                                // every case.
                                case 2: // '\002'
                                    pendingUnits[pendingCount][0] = 0;
                                    pendingUnits[pendingCount][1] = col;
                                    pendingUnits[pendingCount][2] = row;
                                    pendingCount++;
                                    break;
                                    
                                case 3: // '\003'
                                    pendingUnits[pendingCount][0] = 1;
                                    pendingUnits[pendingCount][1] = col;
                                    pendingUnits[pendingCount][2] = row;
                                    pendingCount++;
                                    break;
                                    
                                case 4: // '\004'
                                    pendingUnits[pendingCount][0] = 2;
                                    pendingUnits[pendingCount][1] = col;
                                    pendingUnits[pendingCount][2] = row;
                                    pendingCount++;
                                    break;
                                    
                                case 5: // '\005'
                                    deployPositions[deployCount][0] = col;
                                    deployPositions[deployCount][1] = row;
                                    deployCount++;
                                    break;
                                    
                                case 10: // '\n'
                                    enemySpawns[enemyCount][0] = col;
                                    enemySpawns[enemyCount][1] = row;
                                    enemyCount++;
                                    break;
                                    
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            
                        }
                    }
                }
                
                // Units are placed only after the whole map is read, so chains can follow
                // neighbours anywhere in it.
                placePendingUnits();
            }
            
            // ======== Read extra data ========
            missionReader.readByte();
            // Length in bytes; each entry takes two, so 6 gives three (column, row) pairs.
            extraBytes = missionReader.readShort();
            
            if (extraBytes != 0) {
                reinforcements = new int[extraBytes >> 1][2];
                extraIndex = 0;
                for (int i = 0; i < extraBytes; i += 2) {
                    reinforcements[extraIndex][0] = missionReader.readByte();
                    reinforcements[extraIndex][1] = missionReader.readByte();
                    extraIndex++;
                }
            } else {
                reinforcements = null;
            }
            
            // ======== Read unit data ========
            missionReader.readByte();
            unitBytes = missionReader.readShort();
            
            // Each pair is placed as kind 3 with -2; tutorials draw the extra value from 1 to 6,
            // others from 0 to 6.
            for (int i = 0; i < unitBytes; i += 2) {
                tileX = missionReader.readByte();
                tileY = missionReader.readByte();
                if (isTutorial) {
                    Bootstrap.placeUnit(3, tileX, tileY, -2, new int[] {
                            GameAssets.randomInt(6) + 1
                    });
                } else {
                    Bootstrap.placeUnit(3, tileX, tileY, -2, new int[] {
                            GameAssets.randomInt(7)
                    });
                }
            }
            
            missionReader.readByte();
            missionReader.readShort();
            // Placed as kind 4 with 2 instead of -2.
            tileX = missionReader.readByte();
            tileY = missionReader.readByte();
            // A column of -1 means this record holds no unit.
            if (tileX != -1) {
                Bootstrap.placeUnit(4, tileX, tileY, 2, null);
            }
            
            // Three further position records that are read and not used
            missionReader.readByte();
            missionReader.readShort();
            tileX = missionReader.readByte();
            tileY = missionReader.readByte();
            
            missionReader.readByte();
            missionReader.readShort();
            tileX = missionReader.readByte();
            tileY = missionReader.readByte();
            
            missionReader.readByte();
            missionReader.readShort();
            tileX = missionReader.readByte();
            tileY = missionReader.readByte();
            
            // ======== Read mission limits ========
            missionReader.readByte();
            // countBytes values, up to the 20 slots; slots beyond keep values from an earlier
            // mission.
            countBytes = missionReader.readShort();
            
            for (int i = 0; i < countBytes; i++) {
                missionLimits[i] = missionReader.readByte();
            }
            
            // ======== Read spawn table ========
            missionReader.readByte();
            countBytes = missionReader.readShort();
            
            int idx = 0;
            // Entries are three bytes each, filled from slot 0.
            for (int i = 0; i < countBytes - 3; i += 3) {
                spawnTable[idx][0] = missionReader.readByte();
                spawnTable[idx][1] = missionReader.readByte();
                spawnTable[idx][2] = missionReader.readByte();
                idx++;
            }
            missionReader.close();
            
            // initSpawn runs for slots 0 to 29 once the file has been read.
            for (int i = 0; i < 30; i++) {
                Bootstrap.initSpawn(i);
            }
            
        } catch (Exception ex) {
            
        }
        
        // Runs even when reading stopped part way, on whatever mapTiles then holds.
        buildTiles(mapTiles);
    }
    
    /**
     * Paints the frame image at the left edge and its mirror at x 175, the last column of the
     * 176-pixel screen.
     */
    public static final void drawSide0Frame(Graphics graphics) {
        GameAssets.tsmBorder.setMirrored(false);
        GameAssets.tsmBorder.paint(graphics, 0, 0);
        GameAssets.tsmBorder.setMirrored(true);
        GameAssets.tsmBorder.paint(graphics, 175, 0);
    }
    
    /**
     * Same as drawSide0Frame with the other frame image.
     */
    public static final void drawSide1Frame(Graphics graphics) {
        GameAssets.gsBorder.setMirrored(false);
        GameAssets.gsBorder.paint(graphics, 0, 0);
        GameAssets.gsBorder.setMirrored(true);
        GameAssets.gsBorder.paint(graphics, 175, 0);
    }
    
    /**
     * Shows the selected unit's field 8 and, for side 0 after a reserve request,
     * Bootstrap.shownCommandPoints, as scoreFont frames beside apcp icons in the lower right. Mode
     * 0 needs a locked hover unit and other modes a selection; exceptions from the lookup are
     * swallowed.
     */
    public static final void drawUnitInfo(Graphics graphics) {
        try {
            if ((uiModeHolder == 0 && hoverUnit > -1 && unitLocked) || (uiModeHolder != 0 && selectedUnit > -1)) {
                unitIcon = Bootstrap.units[selectedUnit][8];
                GameAssets.apcp.setFrame(0);
                GameAssets.apcp.paint(graphics, 168, 212);
                GameAssets.scoreFont.setFrame(unitIcon);
                GameAssets.scoreFont.paint(graphics, 156, 195);
                if (Bootstrap.reserveRequested && activeSide == 0) {
                    GameAssets.apcp.setFrame(1);
                    GameAssets.apcp.paint(graphics, 168, 188);
                    GameAssets.scoreFont.setFrame(Bootstrap.shownCommandPoints);
                    GameAssets.scoreFont.paint(graphics, 156, 171);
                }
            }
        } catch (Exception ex) {
            
        }
    }
    
    // ======== Save/Load ========
    public static final void saveState() {
        // Fills saveBuffer in the order loadSave reads: pending byte, side, turn and three
        // progress ints, two objective bytes, 20 limit ints, reinforcement flag and count bytes
        // with their pairs as ints, every unit field as an int, value-6 cells and then markers as
        // byte pairs each ended by -1, -1, then three bytes per flame. The first 103 bytes are
        // fixed.
        try {
            saveOffset = 0;
            
            if (reinforcementPendingHolder) {
                // 1 marks an inserted side-1 turn in progress.
                saveBuffer[saveOffset] = 1;
            } else {
                saveBuffer[saveOffset] = 0;
            }
            saveOffset++;
            writeInt(activeSide, saveOffset);
            saveOffset += 4;
            writeInt(turnNumber, saveOffset);
            saveOffset += 4;
            writeInt(primaryProgress, saveOffset);
            saveOffset += 4;
            writeInt(secondaryProgress, saveOffset);
            saveOffset += 4;
            writeInt(tertiaryProgress, saveOffset);
            saveOffset += 4;
            
            if (objectiveOverride) {
                saveBuffer[saveOffset] = 1;
            } else {
                saveBuffer[saveOffset] = 0;
            }
            saveOffset++;
            
            if (specialObjectiveB) {
                saveBuffer[saveOffset] = 1;
            } else {
                saveBuffer[saveOffset] = 0;
            }
            saveOffset++;
            
            for (int i = 0; i < missionLimits.length; i++) {
                writeInt(missionLimits[i], saveOffset);
                saveOffset += 4;
            }
            
            // Without reinforcements only a 0 byte is written; with them a 1 byte and a count
            // byte, and each pair then takes 8 bytes, so 3 pairs add 2 + 24 bytes.
            if (reinforcements == null) {
                saveBuffer[saveOffset] = 0;
            } else {
                saveBuffer[saveOffset] = 1;
                saveOffset++;
                saveBuffer[saveOffset] = (byte) reinforcements.length;
            }
            saveOffset++;
            
            if (reinforcements != null) {
                for (int i = 0; i < reinforcements.length; i++) {
                    for (int j = 0; j < reinforcements[0].length; j++) {
                        writeInt(reinforcements[i][j], saveOffset);
                        saveOffset += 4;
                    }
                }
            }
            
            // Every field of every unit is written, so the unit table's size fixes much of the
            // record.
            for (int i = 0; i < Bootstrap.units.length; i++) {
                for (int j = 0; j < Bootstrap.units[0].length; j++) {
                    writeInt(Bootstrap.units[i][j], saveOffset);
                    saveOffset += 4;
                }
            }
            
            for (int row = 0; row < mapTiles.length; row++) {
                for (int col = 0; col < mapTiles[0].length; col++) {
                    // Coordinates fit a byte because the map is 64 wide, and -1 is never a
                    // coordinate, so it can end the list.
                    if (mapTiles[row][col] == 6) {
                        saveBuffer[saveOffset] = (byte) col;
                        saveOffset++;
                        saveBuffer[saveOffset] = (byte) row;
                        saveOffset++;
                    }
                }
            }
            
            saveBuffer[saveOffset] = -1;
            saveOffset++;
            saveBuffer[saveOffset] = -1;
            saveOffset++;
            
            // Only the first markerCount markers are written.
            for (int i = 0; i < Bootstrap.markerCount; i++) {
                saveBuffer[saveOffset] = (byte) Bootstrap.markers[i][0];
                saveOffset++;
                saveBuffer[saveOffset] = (byte) Bootstrap.markers[i][1];
                saveOffset++;
            }
            
            saveBuffer[saveOffset] = -1;
            saveOffset++;
            saveBuffer[saveOffset] = -1;
            saveOffset++;
            
            // Flames take three bytes each, so only values within -128 to 127 come back unchanged.
            for (int i = 0; i < Bootstrap.flames.length; i++) {
                saveBuffer[saveOffset] = (byte) Bootstrap.flames[i][0];
                saveOffset++;
                saveBuffer[saveOffset] = (byte) Bootstrap.flames[i][1];
                saveOffset++;
                saveBuffer[saveOffset] = (byte) Bootstrap.flames[i][2];
                saveOffset++;
            }
        } catch (Exception ex) {
            
        }
    }
    
    /**
     * Stores the mode flags the save-matching tests read, then writes the whole buffer as record 1
     * of the game-save store.
     */
    public static final void writeSave() {
        try {
            if (isTsmSide) {
                savedAltSide = true;
                isStandard = false;
            } else if (isGsSide) {
                savedAltSide = false;
                isStandard = false;
            } else {
                isStandard = true;
            }
            
            // Opening with true creates the store on first use.
            saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", true);
            // The first record added to a new store gets ID 1, which setRecord reuses afterwards.
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            
        }
    }
    
    /**
     * Reads record 1 back into saveBuffer and restores state in the order saveState wrote it.
     * Without an existing store the open throws and nothing changes; an error part way leaves a
     * partial restore.
     */
    public static final void loadSave() {
        try {
            saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", false);
            
            // An empty store leaves the game as nextTurn set it.
            if (saveStore.getNumRecords() == 0) {
                saveStore.closeRecordStore();
                return;
            }
            
            // getRecord copies into saveBuffer, which must hold the whole record; writeSave always
            // stores 6144 bytes, the buffer's length.
            saveStore.getRecord(1, saveBuffer, 0);
            saveStore.closeRecordStore();
            saveOffset = 0;
            
            reinforcementPendingHolder = saveBuffer[saveOffset] == 1;
            saveOffset++;
            activeSide = readInt(saveOffset);
            saveOffset += 4;
            turnNumber = readInt(saveOffset);
            saveOffset += 4;
            primaryProgress = readInt(saveOffset);
            saveOffset += 4;
            secondaryProgress = readInt(saveOffset);
            saveOffset += 4;
            tertiaryProgress = readInt(saveOffset);
            saveOffset += 4;
            objectiveOverride = saveBuffer[saveOffset] == 1;
            saveOffset++;
            specialObjectiveB = saveBuffer[saveOffset] == 1;
            saveOffset++;
            
            for (int i = 0; i < missionLimits.length; i++) {
                missionLimits[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            
            // Mirrors the reinforcement block: flag 1 is followed by a count byte and that many
            // pairs, otherwise only the flag byte is skipped.
            if (saveBuffer[saveOffset] == 1) {
                saveOffset++;
                byte count = saveBuffer[saveOffset];
                saveOffset++;
                reinforcements = new int[count][2];
                
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 2; j++) {
                        reinforcements[i][j] = readInt(saveOffset);
                        saveOffset += 4;
                    }
                }
            } else {
                saveOffset++;
            }
            
            // Every unit field is restored in the order written, replacing the units loadMission
            // placed.
            for (int i = 0; i < Bootstrap.units.length; i++) {
                for (int j = 0; j < Bootstrap.units[0].length; j++) {
                    Bootstrap.units[i][j] = readInt(saveOffset);
                    saveOffset += 4;
                }
            }
            
            saveX = saveBuffer[saveOffset];
            saveOffset++;
            saveY = saveBuffer[saveOffset];
            saveOffset++;
            
            // Each stored cell becomes value 6 again, with tile 6 or 8 chosen by the left
            // neighbour as buildTiles does.
            while (saveX != -1) {
                mapTiles[saveY][saveX] = 6;
                if (mapTiles[saveY][saveX - 1] == 0) {
                    TileRenderer.tileMap[saveX][saveY] = 6;
                } else {
                    TileRenderer.tileMap[saveX][saveY] = 8;
                }
                
                saveX = saveBuffer[saveOffset];
                saveOffset++;
                saveY = saveBuffer[saveOffset];
                saveOffset++;
            }
            
            // The marker list starts right after the first terminator pair.
            saveX = saveBuffer[saveOffset];
            saveOffset++;
            saveY = saveBuffer[saveOffset];
            saveOffset++;
            Bootstrap.markerCount = 0;
            
            // Markers are rebuilt from zero; each cell is set to 1 in the map and tile 9 in the
            // renderer.
            while (saveX != -1) {
                Bootstrap.markers[Bootstrap.markerCount][0] = saveX;
                Bootstrap.markers[Bootstrap.markerCount][1] = saveY;
                Bootstrap.markerCount++;
                mapTiles[saveY][saveX] = 1;
                TileRenderer.tileMap[saveX][saveY] = 9;
                saveX = saveBuffer[saveOffset];
                saveOffset++;
                saveY = saveBuffer[saveOffset];
                saveOffset++;
            }
            
            // Flame bytes are signed, so values come back as written only within -128 to 127.
            for (int i = 0; i < Bootstrap.flames.length; i++) {
                Bootstrap.flames[i][0] = saveBuffer[saveOffset];
                saveOffset++;
                Bootstrap.flames[i][1] = saveBuffer[saveOffset];
                saveOffset++;
                Bootstrap.flames[i][2] = saveBuffer[saveOffset];
                saveOffset++;
            }
        } catch (Exception ex) {
            
        }
    }
    
    // ======== Little-endian int serialization into the save buffer ========
    private static void writeInt(int value, int offset) {
        // Writes the four bytes lowest first: 300, 0x12C, becomes 44, 1, 0, 0.
        scratchByte = (byte) (value & 0xFF);
        saveBuffer[offset] = scratchByte;
        scratchByte = (byte) ((value >> 8) & 0xFF);
        saveBuffer[offset + 1] = scratchByte;
        scratchByte = (byte) ((value >> 16) & 0xFF);
        saveBuffer[offset + 2] = scratchByte;
        scratchByte = (byte) ((value >> 24) & 0xFF);
        saveBuffer[offset + 3] = scratchByte;
    }
    
    /**
     * Reassembles a little-endian int from the four bytes at offset, returning 0 when the offset
     * runs past the buffer.
     */
    private static int readInt(int offset) {
        try {
            byteA = saveBuffer[offset];
            byteB = saveBuffer[offset + 1];
            byteC = saveBuffer[offset + 2];
            byteD = saveBuffer[offset + 3];
            
            // Bytes are signed, so negatives get 256 added before shifting. For -2 the stored
            // bytes -2, -1, -1, -1 become 254, 255, 255, 255, and the sum wraps back to -2.
            if (byteA < 0) { byteA += 256; }
            if (byteB < 0) { byteB += 256; }
            if (byteC < 0) { byteC += 256; }
            if (byteD < 0) { byteD += 256; }
            
            return (byteD << 24) + (byteC << 16) + (byteB << 8) + byteA;
        } catch (Exception ex) {
            return 0;
        }
    }
    
    // ======== Place the units read from the map, neighbours in sequence ========
    private static void placePendingUnits() {
        // Clears the placed flags, then places every queued unit with placeUnit kind 1, passing
        // the cell-derived type; what this arranges is the order of those calls.
        for (int i = 0; i < pendingCount; i++) {
            pendingUnits[i][3] = 0;
        }
        
        boolean found = true;
        
        // First pass: start each chain from an unplaced type-2 entry
        while (found) {
            // Each outer round starts a new chain at the first unplaced type-2 entry and stops
            // when none is left.
            int lastCol = -1;
            int lastRow = -1;
            found = false;
            
            for (int i = 0; i < pendingCount; i++) {
                // Type 2 comes from cell value 4.
                if (pendingUnits[i][3] == 0 && pendingUnits[i][0] == 2) {
                    found = true;
                    pendingUnits[i][3] = 1;
                    lastCol = pendingUnits[i][1];
                    lastRow = pendingUnits[i][2];
                    Bootstrap.placeUnit(1, pendingUnits[i][1], pendingUnits[i][2], -2, new int[] {
                            pendingUnits[i][0]
                    });
                    break;
                }
            }
            
            // Then place orthogonally adjacent entries one after another
            if (found) {
                boolean chain = true;
                // The chain grows only from the unit placed last, taking the first unplaced entry
                // one step left, right, up or down from it. With a start at (5, 5) and entries (4,
                // 5) and (6, 5) in that order, (4, 5) comes next and (6, 5), not next to it, waits
                // for the final pass.
                while (chain) {
                    chain = false;
                    for (int i = 0; i < pendingCount; i++) {
                        if (pendingUnits[i][3] == 0) {
                            if ((Math.abs(pendingUnits[i][1] - lastCol) == 1 && pendingUnits[i][2] == lastRow) || (Math.abs(pendingUnits[i][2] - lastRow) == 1 && pendingUnits[i][1] == lastCol)) {
                                chain = true;
                                pendingUnits[i][3] = 1;
                                lastCol = pendingUnits[i][1];
                                lastRow = pendingUnits[i][2];
                                Bootstrap.placeUnit(1, pendingUnits[i][1], pendingUnits[i][2], -2, new int[] {
                                        pendingUnits[i][0]
                                });
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Second pass: place remaining units in order
        for (int i = 0; i < pendingCount; i++) {
            // Entries no chain reached are placed in map scan order, row by row.
            if (pendingUnits[i][3] == 0) {
                Bootstrap.placeUnit(1, pendingUnits[i][1], pendingUnits[i][2], -2, new int[] {
                        pendingUnits[i][0]
                });
            }
        }
    }
}
