/*
 * Runs the mission-select screen and the turn-based tactical play that follows it, keeping all
 * shared state in static fields that other classes read and write directly. prepareMissionSelect
 * must run before updateMissionSelect and drawMissionSelect, because it picks the grid those two
 * index. startMission loads a mission resource through loadMission, which fills terrainMap, units,
 * limits and triggers and then calls buildTileMap, and it then opens the first turn with
 * startTurn. Each frame updateGame advances input, automatic play and animation, and drawGame
 * renders whatever inputState and the look and overview flags select. startTurn checks
 * checkVictory, switches sides and snapshots the board into saveBuffer, which saveGame writes to a
 * record store and loadFromRecordStore reads back.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MissionState {
   /**
    * Grid cell the stored save belongs to, -1 until set; prepareMissionSelect, drawMissionSelect
    * and startMission compare it with selectedRow and selectedCol to offer or perform a resume.
    */
   public static int savedRow = -1;
   public static int savedCol = -1;
   /**
    * With sideFlag, records the player configuration of the save: defaultSide when neither player
    * flag was set, otherwise sideFlag true for playerBEnabled and false for playerAEnabled, as
    * written by saveGame and prepareMissionSelect.
    */
   public static boolean defaultSide = false;
   public static boolean sideFlag = false;
   /**
    * While true, prepareMissionSelect leaves defaultSide and sideFlag untouched so they keep
    * describing the save; startMission clears it after restoring the saved position.
    */
   public static boolean hasSavedPosition = false;
   /**
    * Sub-screen of mission select: 0 is the grid, 1 shows a row's scrolling text, 2 is the slot
    * chooser; updateMissionSelect and drawMissionSelect both switch on it.
    */
   public static int screenState;
   /**
    * While true, updateGame only turns RaycastEngine.viewAngle and drawGame renders the raycast
    * view at the cursor tile; menu option 15 sets it and the back soft key clears it.
    */
   public static boolean isLooking = false;
   /**
    * Grid cursor; the same pair indexes the title and description tables and forms the mission
    * resource name in startMission, e.g. row 1, column 4 loads "1_4.shed".
    */
   public static int selectedRow = 0;
   public static int selectedCol = 0;
   /**
    * Refers to missionGridA or missionGridB itself, so writes through currentGrid, such as the
    * tutorial pass in showDialog, change that grid.
    */
   public static byte[][] currentGrid;
   /**
    * Per-cell progress values; rows differ in length, so column bounds must come from
    * grid[row].length. Cells holding 0 or 3 cannot be started, the star code turns 3 into 4 and 0
    * into 1, and showDialog stores 2 on a win.
    */
   public static byte[][]
      missionGridA
      = {
         {4, 1, 1, 1},
         {4, 1, 1, 1, 0, 0, 0},
         {3, 0, 0, 0, 0, 0, 0}
      },
      missionGridB
      = {
         {4, 1, 1},
         {4, 1, 1, 1, 0, 0, 0},
         {3, 0, 0, 0, 0, 0, 0}
      };
   /**
    * Bit flags per cell for the chosen grid; drawMissionSelect shows one badge per set bit (1, 2,
    * 4) when GameStateController.counter is 1, and showDialog sets them from
    * RaycastEngine.selectedMode.
    */
   public static byte[][] activeFlags;
   public static byte[][]
      flagsGridA
      = {
         {0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0}
      },
      flagsGridB
      = {
         {0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0}
      };
   /**
    * Slot whose description was last loaded, so updateMissionSelect rewraps the text only when
    * selectedSlot changes.
    */
   public static int lastSelected;
   /**
    * Maps a slot index to RaycastEngine.selectedMode: slot 0 gives 2, slot 1 gives 1.
    */
   public static final int[] modeValues = {
         2, 1
      };
   /**
    * Highlighted entry in the slot chooser; slotCount is 2 when RaycastEngine.playerIsMarine and 1
    * otherwise, so only slot 0 can be chosen in the second case.
    */
   public static int selectedSlot;
   public static int slotCount;
   public static String[] slotNames;
   public static String[][] slotDescriptions;
   /**
    * Line drawn centred on the confirmation screen while inputState is 5.
    */
   public static String statusMessage;
   public static String resumeText;
   public static String turnLabel;
   public static String killLabel;
   public static String moveLabel;
   /**
    * Popup text indexed by the argument of showPopup; each entry is drawn as several lines.
    */
   public static String[][] popupTexts;
   /**
    * Long text per grid row, shown in screenState 1 when a column-0 cell is confirmed.
    */
   public static String[][] rowTexts;
   public static String[] rowTitles;
   /**
    * Second heading line per grid cell, indexed [row][col] like the grids.
    */
   public static String[][] cellDescriptions;
   /**
    * Result text for a tutorial pass or failure, chosen in showDialog by tutorialPassed.
    */
   public static String[] winSlides;
   public static String[] failSlides;
   /**
    * Result texts picked by showDialog from pendingFailure, the player flags or RaycastEngine
    * outcome.
    */
   public static String[] marinesWinSlide;
   public static String[] stealersWinSlide;
   public static String[] marineVictorySlide;
   public static String[] marineDefeatSlide;
   public static String[] stealerVictorySlide;
   public static String[] stealerDefeatSlide;
   /**
    * Star presses counted on the grid screen; it returns to 0 when it passes 9 and the unlock
    * runs.
    */
   private static int popupCounter = 0;
   /**
    * First row the grid cursor may reach and the first row drawn; prepareMissionSelect sets it to
    * 0 only on the counter-0 path with exactly one player flag set.
    */
   private static int minRow;
   /**
    * Loop indices for drawMissionSelect, kept as fields rather than locals.
    */
   private static int gridRow;
   private static int gridCol;
   /**
    * Pulses the green channel of the grid cursor: falling one per drawn frame from 255 until it
    * drops below 100 at 99, then rising back until it passes 254.
    */
   private static boolean popupFadingIn = false;
   private static int popupShade = 255;
   /**
    * Frame counter for marker blinking in drawGame: markers draw while it is 11 to 21, then it
    * returns to 0, giving a 21-frame cycle with 11 lit frames.
    */
   public static int blinkTimer = 0;
   /**
    * Tiles that must each hold some unit for side 0 to win in checkVictory; extraCount entries are
    * valid and buildTileMap adds at most one.
    */
   public static int[][] extraPositions = new int[4][2];
   public static int extraCount;
   /**
    * Point pairs from the mission file, or null when that section is empty; null versus non-null
    * changes how checkVictory judges both sides.
    */
   public static int[][] specialPoints;
   /**
    * Up to four tiles of terrain value 10 read by loadMission; -1 marks unused entries, which
    * drawGame skips.
    */
   public static int[][] markerPoints = new int[4][2];
   public static int markerCount;
   /**
    * objectiveTimed makes hasObjective decide side 1's result, objectiveCapture makes it decide
    * side 0's; buildTileMap sets hasObjective true only for the two missions that define one.
    */
   public static boolean objectiveTimed;
   public static boolean objectiveCapture;
   public static boolean hasObjective;
   public static int objectiveX;
   public static int objectiveY;
   /**
    * Twenty byte limits from the mission file. This class reads index 0 (unit threshold), 1 (move
    * target), 2 (kill target), 3 (reinforce target), 4 (turn limit), 6 (units placed per side-1
    * turn) and 8 (starting side).
    */
   public static int[] missionLimits = new int[20];
   /**
    * Set by checkVictory and read by showDialog to choose the outcome text and which grid records
    * progress.
    */
   public static boolean pendingFailure;
   /**
    * Progress counters shown against missionLimits and tested by checkVictory; startMission zeroes
    * them and loadFromRecordStore restores them.
    */
   public static int killCount;
   public static int moveCount;
   public static int reinforceCount;
   /**
    * Turn text indexed [row][col - 1]: outroSlides for side 0 turns, introSlides for side 1 turns.
    */
   public static String[][][] outroSlides;
   public static String[][][] introSlides;
   /**
    * Label lines indexed by a menu option id from menuOptions, drawn under the cursor in
    * inputState 4.
    */
   public static String[][] menuLabels;
   /**
    * Side whose turn it is, 0 or 1; startTurn flips it after each completed turn.
    */
   public static int turnSide;
   /**
    * Side that opens the mission: 0 when missionLimits[8] is 0, otherwise 1.
    */
   public static int initialSide;
   public static int turnNumber;
   /**
    * True for row-0 missions; a tutorial ends at the first startTurn(false), passing only if
    * checkVictory holds.
    */
   public static boolean isTutorial;
   public static boolean tutorialPassed;
   /**
    * Player configuration: each flag hands its side to the automatic branch of updateGame (A for
    * side 0, B for side 1) and also picks grids and file names; with both set, turn-start and
    * confirmation screens pass without a key press.
    */
   public static boolean playerAEnabled;
   public static boolean playerBEnabled;
   /**
    * Unit driven by the automatic branch; unitSelectedFlag keeps it chosen across frames until
    * SystemUtil.select fails.
    */
   public static int selectedUnitIndex;
   public static boolean unitSelectedFlag;
   /**
    * Input mode: 0 automatic play, 1 turn-start text, 2 free cursor, 3 unit selected, 4 menu open,
    * 5 waiting to confirm startTurn, 8 result text; updateGame and drawGame both branch on it.
    */
   private static int inputState;
   /**
    * What fire does in inputState 2: 0 opens unit menus, 1 acts with targetUnit, 2 places units on
    * terrain-5 cells.
    */
   public static int actionMode;
   /**
    * Mission terrain indexed [y][x], 64 by 64; TiledBackground.tileMap is indexed the other way
    * round, [x][y].
    */
   public static int[][] terrainMap = new int[64][64];
   /**
    * Up to 50 byte triples from the mission file's last section.
    */
   public static int[][] triggerData = new int[50][3];
   /**
    * Up to 30 cells of terrain value 5; spawnCount entries are valid and startTurn may append two
    * more.
    */
   public static int[][] spawnPoints = new int[30][2];
   public static int spawnCount;
   public static int spawnIndex;
   public static int remainingUnits;
   /**
    * Value returned by SystemUtil.resolveAttack: -2 shows popup 0, and the attacker's own index
    * ends targeting.
    */
   private static int resolveAttackResult;
   /**
    * Each row is one menu page and each entry an option id, used as the icon frame, the menuLabels
    * index and the action in updateGame state 4. Pages 0, 4 and 5 are side-level menus; 1, 2, 3, 6
    * and 7 are unit menus chosen by openUnitMenu.
    */
   public static int[][] menuOptions = {
         {2, 7, 11, 0},
         {3, 5, 12, 8, 2},
         {3, 9, 12, 2},
         {3, 14, 12, 10, 2},
         {2, 11, 1},
         {2, 11},
         {4, 6, 2},
         {4, 13, 2}
      };
   /**
    * menuPage is the page on screen and requestedMenu the wanted one; drawGame swaps them only
    * after the menu has slid fully down, and updateGame ignores menu keys until they match.
    */
   public static int menuPage;
   public static int requestedMenu;
   /**
    * Highlighted entry on menuPage; wraps at both ends and resets to 0 when the page swaps.
    */
   public static int menuCursor;
   /**
    * Position of the icon column; menuOffsetY at 208 means the column sits just below the screen.
    */
   public static int menuX = 0;
   public static int menuOffsetY = 208;
   /**
    * Popup being faded; -1 means none, and drawPopup sets it back to -1 when popupAlpha runs out.
    */
   private static int popupIndex = -1;
   private static int popupAlpha = 0;
   /**
    * Tile under the screen centre, recomputed from the scroll position each frame in inputState 2.
    */
   public static int cursorTileX;
   public static int cursorTileY;
   /**
    * Unit whose menu or stats are shown, -1 for none; pound and star handling borrow it and reset
    * it to -1.
    */
   public static int focusIndex;
   public static int targetUnit;
   /**
    * Per-frame flags read by drawGame to choose the crosshair sequence and cleared right after
    * drawing, so they must be set again every frame to persist.
    */
   public static boolean cursorOnMarineSide = false;
   public static boolean cursorOnStealerSide = false;
   public static boolean attackPending = false;
   /**
    * Options of the current action, passed through to SystemUtil attack and flamer calls: ranged
    * or melee, flamer-style, and the flag for fireFlamer.
    */
   public static boolean isRangedAction;
   public static boolean isSpecialAction;
   public static boolean isCancelable;
   /**
    * Overview map flag set by menu option 11; while true updateGame only waits for the back soft
    * key.
    */
   public static boolean isDialogOpen;
   /**
    * mapReady is set by a normal drawGame frame, so after option 11 clears it one normal frame
    * draws before the map; mapDrawn makes the map paint once and then stay on screen.
    */
   public static boolean mapReady;
   public static boolean mapDrawn;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapCellX;
   public static int mapCellY;
   public static int mapUnit;
   public static int mapScale;
   /**
    * Unit under the cursor or chosen for the camera; -1 for none.
    */
   private static int hoveredUnit;
   /**
    * True during the extra side-1 turn that startTurn(true) inserts when side 0 would open; the
    * round it finishes does not advance turnNumber.
    */
   private static boolean isOpeningTurn;
   /**
    * Scroll speed in pixels per frame indexed by cursorOffsetX and cursorOffsetY; index 7 gives 0,
    * lower indices scroll left or up, higher ones right or down, so holding a key ramps from 4 to
    * 10 pixels.
    */
   public static int[] cursorSteps = {
         -10, -9, -8, -7, -6, -5, -4, 0, 4, 5, 6, 7, 8, 9, 10
      };
   /**
    * Start at index 7 of cursorSteps, the stationary step; startTurn resets them there.
    */
   public static int cursorOffsetX = 7;
   public static int cursorOffsetY = 7;
   /**
    * Consecutive frames in which the automatic branch found nothing to do; past 30 the turn ends.
    */
   public static int idleCounter = 0;
   /**
    * Screen position of the icon currently being drawn in drawGame.
    */
   public static int drawX;
   public static int drawY;
   /**
    * Bounds of non-zero terrain from buildTileMap; the maxima carry 5 tiles of padding, so the
    * overview width is mapMaxX - 4 - mapMinX, e.g. columns 10 to 40 give 45 - 4 - 10 = 31.
    */
   private static int mapMaxX;
   private static int mapMaxY;
   private static int mapMinX;
   private static int mapMinY;
   /**
    * State for the decorated variants in buildTileMap: every 11th value-1 cell gets tile wallTile,
    * which cycles from 13 to 16.
    */
   private static int wallRun;
   private static int wallRunLimit;
   private static int wallTileFirst;
   private static int wallTileLast;
   private static int wallTile;
   /**
    * Open mission resource and its reader, used only inside loadMission and closed at its end.
    */
   public static InputStream missionStream;
   public static DataInputStream missionData;
   /**
    * Scratch values for loadMission's sections.
    */
   private static int readY;
   private static int readX;
   private static int specialPointBytes;
   private static int unitBytes;
   private static int sectionLength;
   private static int specialPointIndex;
   private static int cellValue;
   private static int unitFrame;
   /**
    * Snapshot of the game in the layout written by saveStateToBuffer; the whole 6144 bytes are
    * stored and read back regardless of how many are used.
    */
   private static byte[] saveBuffer = new byte[6144];
   /**
    * Read or write cursor into saveBuffer, advanced by 1 per byte and by 4 per int.
    */
   private static int savePos;
   /**
    * Coordinate pair read from saveBuffer; an x of -1 ends each list.
    */
   private static byte cellX;
   private static byte cellY;
   private static RecordStore saveStore;
   /**
    * Scratch bytes for writeInt and readInt.
    */
   private static byte byteValue;
   private static int byte0;
   private static int byte1;
   private static int byte2;
   private static int byte3;
   /**
    * Up to 10 unit cells from the terrain grid, each [kind, x, y, placed]; terrain values 2, 3 and
    * 4 record kinds 0, 1 and 2.
    */
   private static int[][] unitCells = new int[10][4];
   private static int unitCellCount = 0;

   /**
    * Chooses the grid and badge flags from the player configuration, records that configuration
    * for a later save unless one exists, then keeps selectedRow inside the allowed rows.
    */
   public static final void prepareMissionSelect() {
      screenState = 0;
      // playerBEnabled is tested first, so with both flags set grid A is used and the
      // configuration is recorded as sideFlag true.
      if (playerBEnabled) {
         currentGrid = missionGridA;
         activeFlags = flagsGridA;
         if (!hasSavedPosition) {
            sideFlag = true;
            defaultSide = false;
         }
      } else if (playerAEnabled) {
         currentGrid = missionGridB;
         activeFlags = flagsGridB;
         if (!hasSavedPosition) {
            sideFlag = false;
            defaultSide = false;
         }
      } else {
         currentGrid = missionGridA;
         activeFlags = flagsGridA;
         if (!hasSavedPosition) {
            defaultSide = true;
         }
      }

      // Row 0 is offered only when counter is 0 and exactly one flag is set; in every other case
      // the cursor is pushed down to row 1.
      if (GameStateController.counter == 0 && (!playerAEnabled || !playerBEnabled) && (playerAEnabled || playerBEnabled)) {
         minRow = 0;
      } else {
         minRow = 1;
         if (selectedRow < minRow) {
            selectedRow = minRow;
         }
      }

      // On the counter-0 path a pending save moves the cursor to its cell, after the clamp above.
      if (GameStateController.counter == 0 && hasSavedPosition) {
         selectedRow = savedRow;
         selectedCol = savedCol;
      }

      // With neither flag set row 0 is not offered; this also moves a saved row 0 down to row 1,
      // column 0.
      if (!playerAEnabled && !playerBEnabled && selectedRow == 0) {
         selectedRow = 1;
         selectedCol = 0;
      }
   }

   /**
    * Handles one frame of key input for the current screenState; each key flag it acts on is
    * cleared, so one press moves one step.
    */
   public static final void updateMissionSelect() {
      switch(screenState) {
         case 0:
            if (MenuView.keyStar) {
               MenuView.keyStar = false;
               // ten presses unlock every mission
               if (++popupCounter > 9) {
                  // Unlocks both grids in place, whichever one is in use: 3 becomes 4 and 0
                  // becomes 1, other values stay.
                  popupCounter = 0;

                  int row;
                  int col;
                  for(row = 0; row < missionGridA.length; ++row) {
                     for(col = 0; col < missionGridA[row].length; ++col) {
                        if (missionGridA[row][col] == 3) {
                           missionGridA[row][col] = 4;
                        }

                        if (missionGridA[row][col] == 0) {
                           missionGridA[row][col] = 1;
                        }
                     }
                  }

                  for(row = 0; row < missionGridB.length; ++row) {
                     for(col = 0; col < missionGridB[row].length; ++col) {
                        if (missionGridB[row][col] == 3) {
                           missionGridB[row][col] = 4;
                        }

                        if (missionGridB[row][col] == 0) {
                           missionGridB[row][col] = 1;
                        }
                     }
                  }
               }
            }

            // Back leads to a state chosen by how the screen was entered: counter 1 goes to state
            // 6, neither flag returns to state 0 with the saved cursor, otherwise state 5.
            if (MenuView.consumeBackSoftKey()) {
               Constants.cursor = 1;
               if (GameStateController.counter == 1) {
                  Constants.state = 6;
               } else if (!playerAEnabled && !playerBEnabled) {
                  Constants.state = 0;
                  Constants.cursor = Constants.savedCursor;
               } else {
                  Constants.state = 5;
               }

               MainCanvas.screen = 2;
            } else if (!MenuView.keyFire && !MenuView.consumeSelectSoftKey()) {
               if (MenuView.keyUp) {
                  MenuView.keyUp = false;
                  if (selectedRow > minRow) {
                     --selectedRow;
                  }
               } else if (MenuView.keyDown) {
                  MenuView.keyDown = false;
                  // Only the row is bounded here; a move onto a shorter row can leave selectedCol
                  // past its end until the check below.
                  if (selectedRow < currentGrid.length - 1) {
                     ++selectedRow;
                  }
               } else if (MenuView.keyLeft) {
                  MenuView.keyLeft = false;
                  if (selectedCol > 0) {
                     --selectedCol;
                  }
               } else if (MenuView.keyRight) {
                  MenuView.keyRight = false;
                  if (selectedCol < currentGrid[selectedRow].length - 1) {
                     ++selectedCol;
                  }
               }

               // Pulls the column back onto the row, e.g. column 6 of row 1 moving to row 0 of
               // grid B, which has 3 cells, becomes column 2.
               if (selectedCol >= currentGrid[selectedRow].length) {
                  selectedCol = currentGrid[selectedRow].length - 1;
                  return;
               }
            } else {
               MenuView.keyFire = false;
               // Cells holding 0 or 3 ignore fire.
               if (currentGrid[selectedRow][selectedCol] != 0 && currentGrid[selectedRow][selectedCol] != 3) {
                  // Column 0 shows the row's text; other columns open the slot chooser when
                  // counter is 1, otherwise hand control to appController with the current
                  // counter.
                  if (selectedCol == 0) {
                     screenState = 1;
                     MenuView.wrappedLines = rowTexts[selectedRow];
                     MenuView.drawScrollingTextInArea(null, true, 0, 192);
                  } else if (GameStateController.counter == 1) {
                     // The chooser starts on slot 0 with its description loaded, and lastSelected
                     // matches so it is not loaded again.
                     lastSelected = 0;
                     selectedSlot = 0;
                     MenuView.wrappedLines = slotDescriptions[selectedSlot];
                     MenuView.drawScrollingTextInArea(null, true, 80, 192);
                     if (RaycastEngine.playerIsMarine) {
                        slotCount = 2;
                     } else {
                        slotCount = 1;
                     }

                     screenState = 2;
                  } else {
                     MenuView.appController.setState(GameStateController.counter);
                  }
               }
            }
            break;
         case 1:
            if (MenuView.consumeBackSoftKey()) {
               screenState = 0;
               return;
            }
            break;
         case 2:
            if (!MenuView.keyFire && !MenuView.consumeSelectSoftKey()) {
               if (MenuView.consumeBackSoftKey()) {
                  screenState = 0;
               }
            } else {
               MenuView.keyFire = false;
               // Target score grows with row and column by difficulty-specific steps, e.g.
               // difficulty 1, row 2, column 3 gives 8000 * 2 + 3 * 1500 = 20500; other difficulty
               // values leave it unchanged.
               switch(GameStateController.difficulty) {
                  case 0:
                     RaycastEngine.targetScore = 7000 * selectedRow + selectedCol * 1000;
                     break;
                  case 1:
                     RaycastEngine.targetScore = 8000 * selectedRow + selectedCol * 1500;
                     break;
                  case 2:
                     RaycastEngine.targetScore = 9000 * selectedRow + selectedCol * 2000;
               }

               screenState = 0;
               // The mode is taken from the slot before this frame's up or down keys are applied
               // below.
               RaycastEngine.selectedMode = modeValues[selectedSlot];
               MenuView.appController.setState(GameStateController.counter);
            }

            if (MenuView.keyUp) {
               MenuView.keyUp = false;
               --selectedSlot;
               if (selectedSlot < 0) {
                  selectedSlot = 0;
               }
            }

            if (MenuView.keyDown) {
               MenuView.keyDown = false;
               ++selectedSlot;
               if (selectedSlot >= slotCount) {
                  selectedSlot = slotCount - 1;
               }
            }

            // Rewraps the description only when the slot changed, keeping the scroll state
            // otherwise.
            if (lastSelected != selectedSlot) {
               MenuView.wrappedLines = slotDescriptions[selectedSlot];
               MenuView.drawScrollingTextInArea(null, true, 80, 192);
               lastSelected = selectedSlot;
            }
            break;
      }

   }

   /**
    * Paints the starfield background and reserveImage, then the layer for screenState; it also
    * advances the cursor pulse, so the pulse runs at the draw rate.
    */
   public static final void drawMissionSelect(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      MenuView.drawStarfield(graphics);
      if (MenuView.reserveImage != null) {
         // Centres reserveImage: - binds tighter than >>, so each coordinate is (screen size -
         // image size) / 2, and anchor 20 is TOP|LEFT in MIDP Graphics.
         graphics.drawImage(MenuView.reserveImage, 176 - MenuView.reserveImage.getWidth() >> 1, 208 - MenuView.reserveImage.getHeight() >> 1, 20);
      }

      switch(screenState) {
         case 0:
            graphics.setColor(50, popupShade, 50);
            if (popupFadingIn) {
               if (++popupShade > 254) {
                  popupFadingIn = false;
               }
            } else if (--popupShade < 100) {
               popupFadingIn = true;
            }

            // Cells sit on a 21-pixel column and 26-pixel row pitch from (17, 57); the box is
            // drawn 2 pixels outside the 16-pixel cell and four lines run from it to the screen
            // edges, e.g. row 1, column 2 puts the cell at (59, 83) and the box at (57, 81).
            graphics.drawRect(17 + selectedCol * 21 - 2, 57 + selectedRow * 26 - 2, 19, 19);
            graphics.drawLine(17 + selectedCol * 21 + 8, 0, 17 + selectedCol * 21 + 8, 57 + selectedRow * 26 - 2);
            graphics.drawLine(17 + selectedCol * 21 + 8, 57 + selectedRow * 26 + 16 + 2, 17 + selectedCol * 21 + 8, 208);
            graphics.drawLine(0, 57 + selectedRow * 26 + 8, 17 + selectedCol * 21 - 2, 57 + selectedRow * 26 + 8);
            graphics.drawLine(17 + selectedCol * 21 + 2 + 16, 57 + selectedRow * 26 + 8, 176, 57 + selectedRow * 26 + 8);

            // Drawing starts at minRow, so rows above it are not shown.
            for(gridRow = minRow; gridRow < currentGrid.length; ++gridRow) {
               for(gridCol = 0; gridCol < currentGrid[gridRow].length; ++gridCol) {
                  // Sprite frame by cell value: 3 gives 1, 4 gives 0, 0 gives 5 or 3, and any
                  // other value 4 or 2, the pair chosen by playerAEnabled.
                  if (currentGrid[gridRow][gridCol] == 3) {
                     MenuView.campaignSprite.setFrame(1);
                  } else if (currentGrid[gridRow][gridCol] == 4) {
                     MenuView.campaignSprite.setFrame(0);
                  } else if (currentGrid[gridRow][gridCol] == 0) {
                     if (playerAEnabled) {
                        MenuView.campaignSprite.setFrame(5);
                     } else {
                        MenuView.campaignSprite.setFrame(3);
                     }
                  } else if (playerAEnabled) {
                     MenuView.campaignSprite.setFrame(4);
                  } else {
                     MenuView.campaignSprite.setFrame(2);
                  }

                  // Highlights the saved cell only when the save's recorded configuration matches
                  // the current flags: defaultSide with neither flag, or exactly one flag set (the
                  // xor) with sideFlag naming that one; the same test picks the soft key below and
                  // the resume in startMission.
                  if (GameStateController.counter != 1 && hasSavedPosition && savedRow == gridRow && savedCol == gridCol && (defaultSide && !playerBEnabled && !playerAEnabled || !defaultSide && playerBEnabled ^ playerAEnabled && (playerBEnabled && sideFlag || playerAEnabled && !sideFlag))) {
                     graphics.setColor(16777215);
                     graphics.fillRect(17 + gridCol * 21 - 1, 57 + gridRow * 26 - 1, 18, 18);
                  }

                  MenuView.campaignSprite.paintAt(graphics, 17 + gridCol * 21, 57 + gridRow * 26);
                  // With counter 1, each set bit of activeFlags on a non-zero cell past column 0
                  // paints its own badge at a corner of the cell.
                  if (GameStateController.counter == 1) {
                     if (currentGrid[gridRow][gridCol] != 0 && gridCol > 0) {
                        if ((activeFlags[gridRow][gridCol] & 1) > 0) {
                           MenuView.campaignExtrasSprite.setFrame(2);
                           MenuView.campaignExtrasSprite.paintAt(graphics, 17 + gridCol * 21 - 2, 57 + gridRow * 26 - 2);
                        }

                        if ((activeFlags[gridRow][gridCol] & 2) > 0) {
                           MenuView.campaignExtrasSprite.setFrame(0);
                           MenuView.campaignExtrasSprite.paintAt(graphics, 17 + gridCol * 21 + 16 - 6, 57 + gridRow * 26 - 2);
                        }

                        if ((activeFlags[gridRow][gridCol] & 4) > 0) {
                           MenuView.campaignExtrasSprite.setFrame(1);
                           MenuView.campaignExtrasSprite.paintAt(graphics, 17 + gridCol * 21 - 2, 57 + gridRow * 26 + 16 - 6);
                        }
                     }
                  } else if (!defaultSide && currentGrid[gridRow][gridCol] == 2) {
                     MenuView.campaignExtrasSprite.setFrame(2);
                     MenuView.campaignExtrasSprite.paintAt(graphics, 17 + gridCol * 21 - 2, 57 + gridRow * 26 - 2);
                  }
               }
            }

            // Title and description appear only for cells that fire would accept.
            if (currentGrid[selectedRow][selectedCol] != 0 && currentGrid[selectedRow][selectedCol] != 3) {
               MenuView.drawOutlinedString(graphics, rowTitles[selectedRow], null, 88, 24, 33, 16777215, 0);
               MenuView.drawOutlinedString(graphics, cellDescriptions[selectedRow][selectedCol], null, 88, 26, 17, 16777215, 0);
            }

            // Soft key label by case: column 0 uses 2, the resumable saved cell 10, other accepted
            // cells 8, and cells that fire ignores show none.
            if (currentGrid[selectedRow][selectedCol] != 0 && currentGrid[selectedRow][selectedCol] != 3) {
               if (selectedCol == 0) {
                  MenuView.drawSoftKeyLabels(graphics, 1, 2);
               } else if (GameStateController.counter != 1 && hasSavedPosition && savedRow == selectedRow && savedCol == selectedCol && (defaultSide && !playerBEnabled && !playerAEnabled || !defaultSide && playerBEnabled ^ playerAEnabled && (playerBEnabled && sideFlag || playerAEnabled && !sideFlag))) {
                  MenuView.drawSoftKeyLabels(graphics, 1, 10);
               } else {
                  MenuView.drawSoftKeyLabels(graphics, 1, 8);
               }
            } else {
               MenuView.drawSoftKeyLabels(graphics, 1, -1);
            }
            break;
         case 1:
            MenuView.drawScrollingText(graphics, false);
            MenuView.drawSoftKeyLabels(graphics, 1, -1);
            break;
         case 2:
            // Slot names are stacked 24 pixels apart from y 16, the selected one in a brighter
            // colour pair.
            for(int slot = 0; slot < slotCount; ++slot) {
               if (slot == selectedSlot) {
                  MenuView.drawOutlinedString(graphics, slotNames[slot], Constants.menuFont, 88, 24 * slot + 16, 17, 16777215, 5592405);
               } else {
                  MenuView.drawOutlinedString(graphics, slotNames[slot], Constants.menuFont, 88, 24 * slot + 16, 17, 10066329, 3355443);
               }
            }

            MenuView.drawScrollingText(graphics, false);
            MenuView.drawSoftKeyLabels(graphics, 1, 8);
      }

   }

   /**
    * Returns input to the free cursor with no pending action.
    */
   public static final void enterCursorMode() {
      inputState = 2;
      actionMode = 0;
   }

   /**
    * Requests a menu page; drawGame slides the current page away before swapping, and keys wait
    * until menuPage equals requestedMenu.
    */
   public static final void openMenu(int menu) {
      requestedMenu = menu;
      inputState = 4;
   }

   /**
    * Picks the unit menu page from the unit's fields: for page 1, field 25 equal to 1 gives page
    * 3, else field 14 equal to 1 gives page 2; for page 6, field 0 equal to 3 gives page 7. Other
    * menu values change nothing.
    */
   public static final void openUnitMenu(int menu, int unit) {
      switch(menu) {
         case 1:
            if (SystemUtil.units[unit][25] == 1) {
               requestedMenu = 3;
               inputState = 4;
            } else if (SystemUtil.units[unit][14] == 1) {
               requestedMenu = 2;
               inputState = 4;
            } else {
               requestedMenu = menu;
               inputState = 4;
            }
            break;
         case 6:
            if (SystemUtil.units[unit][0] == 3) {
               requestedMenu = 7;
               inputState = 4;
            } else {
               requestedMenu = menu;
               inputState = 4;
            }
            break;
      }

   }

   /**
    * Restarts the fade at full brightness, replacing any popup still fading.
    */
   public static final void showPopup(int index) {
      popupIndex = index;
      popupAlpha = 255;
   }

   /**
    * Each draw fades the grey level by 8: 255, 247, down to 7 over 32 draws, after which the value
    * goes below 0 and the popup is cleared.
    */
   public static final void drawPopup(Graphics graphics) {
      if (popupIndex != -1 && popupAlpha > 0) {
         graphics.setColor(popupAlpha << 16 | popupAlpha << 8 | popupAlpha);
         MenuView.drawOutlinedLines(graphics, popupTexts[popupIndex], Constants.menuFont, 88, 40, 17, popupAlpha << 16 | popupAlpha << 8 | popupAlpha, 0);
         popupAlpha -= 8;
         if (popupAlpha < 0) {
            popupAlpha = 0;
            popupIndex = -1;
         }
      }

   }

   /**
    * Resets units, loads the mission for the selected cell into terrainMap, resets turn state and
    * starts the first turn; if the save matches this mission and configuration, that state is then
    * overwritten from the record store.
    */
   public static final void startMission() {
      isDialogOpen = false;
      RaycastEngine.mapChanged = true;
      SystemUtil.busy = false;

      try {
         // Exceptions from the reset and from loading are dropped, so play starts with whatever
         // state was built before a failure.
         SystemUtil.resetUnits();
      } catch (Exception ignored) {
      }

      try {
         // Row 0 loads a side-specific tutorial file, e.g. "0_2_TSM.shed" with playerBEnabled;
         // other rows load "row_col.shed".
         if (selectedRow == 0) {
            isTutorial = true;
            if (playerBEnabled) {
               loadMission(selectedRow + "_" + selectedCol + "_TSM.shed", terrainMap);
            } else {
               loadMission(selectedRow + "_" + selectedCol + "_GS.shed", terrainMap);
            }
         } else {
            isTutorial = false;
            loadMission(selectedRow + "_" + selectedCol + ".shed", terrainMap);
         }
      } catch (Exception ignored) {
      }

      // Any non-zero missionLimits[8] makes side 1 open.
      if (missionLimits[8] == 0) {
         initialSide = 0;
      } else {
         initialSide = 1;
      }

      turnNumber = 1;
      turnSide = initialSide;
      inputState = 1;
      selectedUnitIndex = -1;
      unitSelectedFlag = false;
      focusIndex = -1;
      killCount = 0;
      moveCount = 0;
      reinforceCount = 0;
      // With playerBEnabled, up to missionLimits[6] units are placed at random spawn points before
      // play; 20 attempts are made, and an attempt whose point is taken or whose placement fails
      // is lost.
      remainingUnits = missionLimits[6];
      if (playerBEnabled) {
         int tries = 20;
         do {
            if (remainingUnits <= 0) {
               break;
            }

            int spawn = MenuView.nextRandom(spawnCount);
            if (SystemUtil.isFree(spawnPoints[spawn][0], spawnPoints[spawn][1]) && SystemUtil.placeUnit(3, spawnPoints[spawn][0], spawnPoints[spawn][1], -1, new int[]{MenuView.nextRandom(7)})) {
               --remainingUnits;
            }
         } while(--tries > 0);
      }

      // The board is reset before startTurn(true) builds the opening turn.
      SystemUtil.resetBoard();
      startTurn(true);
      GameStateController.state = 0;
      // Resume test identical to the one in drawMissionSelect; after restoring, the turn text is
      // chosen again because startTurn chose it from the fresh state.
      if (hasSavedPosition && savedRow == selectedRow && savedCol == selectedCol && (defaultSide && !playerBEnabled && !playerAEnabled || !defaultSide && playerBEnabled ^ playerAEnabled && (playerBEnabled && sideFlag || playerAEnabled && !sideFlag))) {
         loadFromRecordStore();
         hasSavedPosition = false;
         if (turnSide == 1) {
            MenuView.wrappedLines = introSlides[selectedRow][selectedCol - 1];
         } else {
            MenuView.wrappedLines = outroSlides[selectedRow][selectedCol - 1];
         }
      }

   }

   /**
    * Ends the current turn unless firstTurn is set: checks victory for the side that played, flips
    * turnSide, sets the new turn's text, unit placement and camera, clears selection state, and
    * snapshots the position into saveBuffer.
    */
   private static void startTurn(boolean firstTurn) {
      popupIndex = -1;
      menuOffsetY = 208;
      // When the side that just played is not initialSide a round is complete: the board resets
      // and turnNumber grows, except that the round finished by the opening side-1 turn is not
      // counted.
      if (turnSide != initialSide) {
         SystemUtil.resetBoard();
         if (isOpeningTurn) {
            isOpeningTurn = false;
         } else {
            ++turnNumber;
         }
      }

      // With firstTurn set there is no victory check and no flip; the side chosen by startMission
      // plays first.
      if (!firstTurn) {
         // A win for the side that just played, or the end of any tutorial turn, shows the result
         // and returns before the sides flip.
         if (checkVictory(turnSide)) {
            if (isTutorial) {
               tutorialPassed = true;
            }

            showDialog();
            return;
         }

         if (isTutorial) {
            tutorialPassed = false;
            showDialog();
            return;
         }

         if (turnSide == 0) {
            turnSide = 1;
         } else {
            turnSide = 0;
         }
      }

      // Resets the scrolling text area before the turn's text is assigned.
      MenuView.drawScrollingTextInArea(null, true, 40, 184);
      if (turnSide == 1) {
         MenuView.wrappedLines = introSlides[selectedRow][selectedCol - 1];
         // Mission row 2, column 6 gains two spawn points on turn 4 and places two units per turn;
         // terrainMap ([y][x]) and tileMap ([x][y]) are updated so the cells act and draw as spawn
         // points.
         if (selectedRow == 2 && selectedCol == 6 && turnNumber == 4) {
            missionLimits[6] = 2;
            spawnPoints[spawnCount][0] = 34;
            spawnPoints[spawnCount][1] = 18;
            ++spawnCount;
            spawnPoints[spawnCount][0] = 34;
            spawnPoints[spawnCount][1] = 24;
            ++spawnCount;
            terrainMap[18][34] = 5;
            terrainMap[24][34] = 5;
            TiledBackground.tileMap[34][18] = 3;
            TiledBackground.tileMap[34][24] = 3;
         } else if (selectedRow == 2 && selectedCol == 3 && turnNumber == 8) {
            missionLimits[6] = 0;
         }

         // The owed placements are refilled at every side-1 turn from missionLimits[6].
         remainingUnits = missionLimits[6];
         spawnIndex = 0;
         // With playerBEnabled up to 10 random attempts place the owed units now and the board is
         // rebuilt; units not placed stay counted in remainingUnits.
         if (playerBEnabled) {
            try {
               int tries = 10;
               while(remainingUnits > 0) {
                  int spawn = MenuView.nextRandom(spawnCount);
                  if (SystemUtil.isFree(spawnPoints[spawn][0], spawnPoints[spawn][1]) && SystemUtil.placeUnit(3, spawnPoints[spawn][0], spawnPoints[spawn][1], -1, new int[]{MenuView.nextRandom(7)})) {
                     --remainingUnits;
                  }

                  if (--tries <= 0) {
                     break;
                  }
               }

               SystemUtil.rebuildBoard();
            } catch (Exception ignored) {
            }

            // Centres the camera on the unit pickUnit returns: tile times tile size, plus the
            // unit's fields 5 and 6, plus half a tile, minus the screen centre (88, 104).
            hoveredUnit = SystemUtil.pickUnit(turnSide == 0, -1);
            if (hoveredUnit != -1) {
               MenuView.scrollX = SystemUtil.units[hoveredUnit][1] * TiledBackground.tileWidth + SystemUtil.units[hoveredUnit][5] + (TiledBackground.tileWidth >> 1) - 88;
               MenuView.scrollY = SystemUtil.units[hoveredUnit][2] * TiledBackground.tileHeight + SystemUtil.units[hoveredUnit][6] + (TiledBackground.tileHeight >> 1) - 104;
               // Targets of -1 mean no scroll animation is pending, which state 2 input waits for.
               MenuView.targetScrollX = -1;
               MenuView.targetScrollY = -1;
            }
         } else {
            // Without playerBEnabled the camera starts on spawnPoints[spawnIndex], index 0 after
            // the reset above.
            MenuView.scrollX = spawnPoints[spawnIndex][0] * TiledBackground.tileWidth + (TiledBackground.tileWidth >> 1) - 88;
            MenuView.scrollY = spawnPoints[spawnIndex][1] * TiledBackground.tileHeight + (TiledBackground.tileHeight >> 1) - 104;
         }
      } else {
         // Side 0 turns show outroSlides, clear markers and centre on a side-0 unit.
         MenuView.wrappedLines = outroSlides[selectedRow][selectedCol - 1];
         hoveredUnit = SystemUtil.pickUnit(turnSide == 0, -1);
         SystemUtil.clearMarkers();
         if (hoveredUnit != -1) {
            MenuView.scrollX = SystemUtil.units[hoveredUnit][1] * TiledBackground.tileWidth + SystemUtil.units[hoveredUnit][5] + (TiledBackground.tileWidth >> 1) - 88;
            MenuView.scrollY = SystemUtil.units[hoveredUnit][2] * TiledBackground.tileHeight + SystemUtil.units[hoveredUnit][6] + (TiledBackground.tileHeight >> 1) - 104;
         }
      }

      // Clears selection, targeting and cursor speed, and puts input into state 1 so the turn text
      // shows first.
      SystemUtil.refreshTiles();
      selectedUnitIndex = -1;
      unitSelectedFlag = false;
      focusIndex = -1;
      targetUnit = -1;
      SystemUtil.pendingTarget = -1;
      SystemUtil.hasTarget = false;
      MenuView.targetScrollX = -1;
      MenuView.targetScrollY = -1;
      cursorOffsetX = 7;
      cursorOffsetY = 7;
      inputState = 1;
      actionMode = 0;
      // On the first turn, when playerBEnabled is off and side 0 opens, side 1 gets an opening
      // turn first; isOpeningTurn lets placement mode end that turn by itself once the owed units
      // are placed or no spawn point is free.
      if (firstTurn) {
         if (!playerBEnabled && initialSide != 1) {
            inputState = 1;
            actionMode = 0;
            turnSide = 1;
            isOpeningTurn = true;
            MenuView.wrappedLines = introSlides[selectedRow][selectedCol - 1];
         } else {
            isOpeningTurn = false;
         }
      }

      // Taken at every turn start, so saveGame stores the position as of the start of the current
      // turn.
      saveStateToBuffer();

      try {
         // Collects garbage and pauses 250 ms; an interruption is ignored.
         System.gc();
         Thread.sleep(250L);
      } catch (Exception ignored) {
      }

   }

   /**
    * Returns whether the mission ends after side's turn and sets pendingFailure for showDialog:
    * true when side 0's conditions or the row 1, column 6 turn limit end it, false when side 1
    * wins or row 2, column 6 times out.
    */
   public static final boolean checkVictory(int side) {
      boolean won = true;
      // Side 1: with specialPoints present it is blocked by any unit with field 0 equal to 1 and
      // field 25 equal to 1; without them the units with field 0 equal to 1 are counted.
      if (side != 0) {
         int marines = 0;
         for(int unit = 0; unit < SystemUtil.units.length; ++unit) {
            if (specialPoints != null) {
               if (SystemUtil.units[unit][0] == 1 && SystemUtil.units[unit][25] == 1) {
                  won = false;
               }
            } else if (SystemUtil.units[unit][0] == 1) {
               ++marines;
            }
         }

         // missionLimits[0] is a threshold: side 1 does not win while the count, plus moveCount
         // when a move target exists, reaches it; e.g. limit 3, two units and moveCount 1 give 3
         // <= 3, not won. With specialPoints the count stays 0.
         if (missionLimits[1] > 0) {
            if (missionLimits[0] <= marines + moveCount) {
               won = false;
            }
         } else if (missionLimits[0] <= marines) {
            won = false;
         }

         // A timed objective overrides everything above: while it stands side 1 has not won, once
         // it is gone side 1 has.
         if (objectiveTimed && hasObjective) {
            won = false;
         } else if (objectiveTimed && !hasObjective) {
            won = true;
         }

         // Mission row 1, column 6 ends with pendingFailure true once the turn passes
         // missionLimits[4] without a side-1 win.
         if (!won && selectedRow == 1 && selectedCol == 6 && missionLimits[4] > 0 && turnNumber > missionLimits[4]) {
            pendingFailure = true;
            return true;
         }

         if (won) {
            pendingFailure = false;
         }

         return won;
      }

      // Side 0: any special point whose first value is not 0 blocks the win.
      if (specialPoints != null) {
         for(int point = 0; point < specialPoints.length; ++point) {
            if (specialPoints[point][0] != 0) {
               won = false;
               break;
            }
         }
      }

      // Each positive target in missionLimits[2], [1] and [3] must be met by killCount, moveCount
      // and reinforceCount.
      if (missionLimits[2] > 0 && killCount < missionLimits[2]) {
         won = false;
      }

      if (missionLimits[1] > 0 && moveCount < missionLimits[1]) {
         won = false;
      }

      if (missionLimits[3] > 0 && reinforceCount < missionLimits[3]) {
         won = false;
      }

      // Every extra position needs some unit standing on it; one empty position blocks the win.
      if (extraCount > 0) {
         for(int position = 0; position < extraCount; ++position) {
            boolean found = false;

            for(int unit = 0; unit < SystemUtil.units.length; ++unit) {
               if (SystemUtil.units[unit][1] == extraPositions[position][0] && SystemUtil.units[unit][2] == extraPositions[position][1]) {
                  found = true;
               }
            }

            if (!found) {
               won = false;
               break;
            }
         }
      }

      // A capture objective overrides the checks above, as the timed one does for side 1.
      if (objectiveCapture && hasObjective) {
         won = false;
      } else if (objectiveCapture && !hasObjective) {
         won = true;
      }

      // Mission row 2, column 6 ends for side 0 once turnNumber reaches missionLimits[4] with
      // moves still short, with pendingFailure false.
      if (selectedRow == 2 && selectedCol == 6 && moveCount < missionLimits[1] && turnNumber >= missionLimits[4]) {
         pendingFailure = false;
         return true;
      }

      // Mission row 1, column 6 is never won by side 0 through this check.
      if (selectedRow == 1 && selectedCol == 6) {
         won = false;
      }

      // pendingFailure is set only on a win; a non-win leaves its previous value.
      if (won) {
         pendingFailure = true;
      }

      return won;
   }

   /**
    * One frame of tactical play, in priority order: look mode, overview map, result screen, pause
    * menu, scripted animation, the automatic-side branch, then the input states. Units, particles
    * and the scroll clamp run at the end unless an early return is taken.
    */
   public static final void updateGame() {
      if (isLooking) {
         if (MenuView.consumeBackSoftKey()) {
            isLooking = false;
         }

         if (MenuView.keyLeft) {
            // A full turn is 4096 angle units, so the 64-unit step needs 64 frames per revolution.
            RaycastEngine.viewAngle -= 64;
            if (RaycastEngine.viewAngle < 0) {
               RaycastEngine.viewAngle += 4096;
            }
         } else if (MenuView.keyRight) {
            RaycastEngine.viewAngle += 64;
            if (RaycastEngine.viewAngle > 4096) {
               RaycastEngine.viewAngle -= 4096;
            }
         }

         return;
      }

      if (isDialogOpen) {
         if (MenuView.consumeBackSoftKey()) {
            isDialogOpen = false;
         }

         return;
      }

      // On the result screen only the select soft key acts, setting GameStateController.state to
      // 2.
      if (inputState == 8) {
         if (MenuView.consumeSelectSoftKey()) {
            GameStateController.state = 2;
         }

         return;
      }

      // Back or the right soft key opens the game menu except in states 1, 5 and 8;
      // consumeRightSoftKey is not called when keyBack is already set.
      if (inputState != 5 && inputState != 1 && inputState != 8 && (MenuView.keyBack || MenuView.consumeRightSoftKey())) {
         MenuView.keyBack = false;
         MenuView.textData.openGameMenu(MainCanvas.screen);
         MainCanvas.screen = 2;
      }

      // While SystemUtil.busy the input branches are skipped: phases 0 and 1 wait for the camera
      // to settle, then count animTick past 5; phase 0 then aims the camera at activeUnit, phase 1
      // resets the target, phase 2 clears busy.
      if (SystemUtil.busy) {
         switch(SystemUtil.animPhase) {
            case 0:
               if (MenuView.targetScrollX == -1 && MenuView.targetScrollY == -1) {
                  ++SystemUtil.animTick;
                  if (SystemUtil.animTick > 5) {
                     SystemUtil.animTick = 0;
                     SystemUtil.animPhase = 1;
                     if (SystemUtil.activeUnit != -1) {
                        MenuView.targetScrollX = SystemUtil.units[SystemUtil.activeUnit][1] * TiledBackground.tileWidth + SystemUtil.units[SystemUtil.activeUnit][5] + (TiledBackground.tileWidth >> 1) - 88;
                        MenuView.targetScrollY = SystemUtil.units[SystemUtil.activeUnit][2] * TiledBackground.tileHeight + SystemUtil.units[SystemUtil.activeUnit][6] + (TiledBackground.tileHeight >> 1) - 104;
                     }
                  }
               }
               break;
            case 1:
               if (MenuView.targetScrollX == -1 && MenuView.targetScrollY == -1) {
                  ++SystemUtil.animTick;
                  if (SystemUtil.animTick > 5) {
                     SystemUtil.animTick = 0;
                     SystemUtil.animPhase = 2;
                     SystemUtil.resetTarget();
                  }
               }
               break;
            case 2:
               ++SystemUtil.animTick;
               if (SystemUtil.animTick > 5) {
                  SystemUtil.animTick = 0;
                  SystemUtil.busy = false;
               }
               break;
         }
      } else {
         // Key 0 cancels any selection and ends this frame's handling, before either branch runs.
         if (MenuView.key0) {
            MenuView.key0 = false;
            SystemUtil.cancelSelection();
            return;
         }

         // computer-controlled side
         if (!isTutorial && inputState != 1 && (turnSide != 0 || playerAEnabled) && (turnSide != 1 || playerBEnabled)) {
            // The automatic branch marks itself with inputState 0, which drawUnitInfo tests.
            inputState = 0;
            // A chosen unit whose field 0 has become 0 is dropped so a new one is picked.
            if (selectedUnitIndex > -1 && SystemUtil.units[selectedUnitIndex][0] == 0) {
               unitSelectedFlag = false;
               selectedUnitIndex = -1;
            }

            // pickUnit receives the previous index, so the search can move past a unit that just
            // failed.
            if (!unitSelectedFlag) {
               selectedUnitIndex = SystemUtil.pickUnit(turnSide == 0, selectedUnitIndex);
            }

            if (selectedUnitIndex != -1) {
               focusIndex = selectedUnitIndex;
               unitSelectedFlag = true;
            }

            // While SystemUtil has a target the camera only follows the unit; otherwise select
            // tries an action, and success resets idleCounter and scrolls to the unit.
            if (!SystemUtil.hasTarget) {
               if (SystemUtil.select(selectedUnitIndex, true)) {
                  idleCounter = 0;
                  MenuView.targetScrollX = SystemUtil.units[selectedUnitIndex][1] * TiledBackground.tileWidth + SystemUtil.units[selectedUnitIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
                  MenuView.targetScrollY = SystemUtil.units[selectedUnitIndex][2] * TiledBackground.tileHeight + SystemUtil.units[selectedUnitIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
               } else {
                  unitSelectedFlag = false;
                  ++idleCounter;
                  // After 31 failing frames in a row the turn ends; side 0 first arms its reserve
                  // once and gets another 31 frames.
                  if (idleCounter > 30) {
                     if (turnSide == 0 && !SystemUtil.reserveArmed) {
                        SystemUtil.reserveArmed = true;
                        idleCounter = 0;
                     } else {
                        idleCounter = 0;
                        selectedUnitIndex = -1;
                        startTurn(false);
                     }
                  }
               }
            } else if (selectedUnitIndex != -1) {
               MenuView.targetScrollX = SystemUtil.units[selectedUnitIndex][1] * TiledBackground.tileWidth + SystemUtil.units[selectedUnitIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
               MenuView.targetScrollY = SystemUtil.units[selectedUnitIndex][2] * TiledBackground.tileHeight + SystemUtil.units[selectedUnitIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
            }
         } else {
            switch(inputState) {
               case 1:
                  // State 1 leaves on fire or select, or at once when both flags are set; a side-1
                  // turn without playerBEnabled goes straight into placement mode.
                  if (playerBEnabled && playerAEnabled || MenuView.keyFire || MenuView.consumeSelectSoftKey()) {
                     MenuView.keyFire = false;
                     inputState = 2;
                     if (turnSide == 1 && !playerBEnabled) {
                        actionMode = 2;
                     }
                  }
                  break;
               case 2:
                  // The cursor moves only while no scroll target is pending, but the tile under it
                  // is still recomputed below.
                  if (MenuView.targetScrollX == -1 && MenuView.targetScrollY == -1) {
                     if (MenuView.keyLeft) {
                        // Pressing left while moving right jumps straight to index 6; holding left
                        // walks down to 0, a step of -10; with no horizontal key the index eases
                        // one step back toward 7 per frame.
                        if (cursorOffsetX > 7) {
                           cursorOffsetX = 6;
                        } else {
                           --cursorOffsetX;
                           if (cursorOffsetX < 0) {
                              cursorOffsetX = 0;
                           }
                        }
                     } else if (MenuView.keyRight) {
                        if (cursorOffsetX < 7) {
                           cursorOffsetX = 8;
                        } else {
                           ++cursorOffsetX;
                           if (cursorOffsetX >= cursorSteps.length) {
                              cursorOffsetX = cursorSteps.length - 1;
                           }
                        }
                     } else if (cursorOffsetX > 7) {
                        --cursorOffsetX;
                     } else if (cursorOffsetX < 7) {
                        ++cursorOffsetX;
                     }

                     // Vertical speed follows the same rules with up and down.
                     if (MenuView.keyUp) {
                        if (cursorOffsetY > 7) {
                           cursorOffsetY = 6;
                        } else {
                           --cursorOffsetY;
                           if (cursorOffsetY < 0) {
                              cursorOffsetY = 0;
                           }
                        }
                     } else if (MenuView.keyDown) {
                        if (cursorOffsetY < 7) {
                           cursorOffsetY = 8;
                        } else {
                           ++cursorOffsetY;
                           if (cursorOffsetY >= cursorSteps.length) {
                              cursorOffsetY = cursorSteps.length - 1;
                           }
                        }
                     } else if (cursorOffsetY > 7) {
                        --cursorOffsetY;
                     } else if (cursorOffsetY < 7) {
                        ++cursorOffsetY;
                     }

                     // Applies this frame's steps, e.g. index 10 moves 7 pixels.
                     MenuView.scrollX += cursorSteps[cursorOffsetX];
                     MenuView.scrollY += cursorSteps[cursorOffsetY];
                  }

                  // Tile under the screen centre: pixel position scaled by parallaxScale and
                  // divided by 65536 through the shift.
                  cursorTileX = (MenuView.scrollX + 88) * TiledBackground.parallaxScale >> 16;
                  cursorTileY = (MenuView.scrollY + 104) * TiledBackground.parallaxScale >> 16;
                  hoveredUnit = SystemUtil.unitAt(cursorTileX, cursorTileY);
                  // In targeting mode the action's validity is worked out every frame so drawGame
                  // can show the ready crosshair.
                  if (actionMode == 1) {
                     if (isSpecialAction) {
                        // A flamer-style action is valid on an empty tile or on another unit whose
                        // field 0 differs, provided canFlameAt allows the tile.
                        if ((hoveredUnit == -1 || hoveredUnit != -1 && hoveredUnit != targetUnit && SystemUtil.units[targetUnit][0] != SystemUtil.units[hoveredUnit][0]) && SystemUtil.canFlameAt(targetUnit, cursorTileX, cursorTileY)) {
                           attackPending = true;
                        }
                     } else if (hoveredUnit != -1 && hoveredUnit != targetUnit) {
                        if (SystemUtil.units[targetUnit][0] != SystemUtil.units[hoveredUnit][0]) {
                           attackPending = SystemUtil.canAttackUnit(targetUnit, hoveredUnit, isRangedAction);
                        }
                     } else if (SystemUtil.canAttackTile(targetUnit, cursorTileX, cursorTileY, isRangedAction, false)) {
                        attackPending = true;
                     }
                  } else if (actionMode == 2) {
                     // In placement mode the crosshair is ready on a terrain-5 cell.
                     if (terrainMap[cursorTileY][cursorTileX] == 5) {
                        attackPending = true;
                     }

                     // blips owed that no entry point can take are given up, as the computer gives up its own
                     int entry = 0;
                     // Finds the first spawn point without a unit; entry equals spawnCount only
                     // when all are occupied.
                     while (entry < spawnCount && SystemUtil.unitAt(spawnPoints[entry][0], spawnPoints[entry][1]) != -1) {
                        ++entry;
                     }
                     if (entry == spawnCount) {
                        if (isOpeningTurn) {
                           startTurn(false);
                           return;
                        }

                        actionMode = 0;
                     }

                     // Pound and star step backwards and forwards through the spawn points,
                     // wrapping at both ends, and scroll the camera to the new one.
                     if (MenuView.keyPound) {
                        MenuView.keyPound = false;
                        --spawnIndex;
                        if (spawnIndex < 0) {
                           spawnIndex = spawnCount - 1;
                        }

                        MenuView.targetScrollX = spawnPoints[spawnIndex][0] * TiledBackground.tileWidth + (TiledBackground.tileWidth >> 1) - 88;
                        MenuView.targetScrollY = spawnPoints[spawnIndex][1] * TiledBackground.tileHeight + (TiledBackground.tileHeight >> 1) - 104;
                     } else if (MenuView.keyStar) {
                        MenuView.keyStar = false;
                        ++spawnIndex;
                        if (spawnIndex >= spawnCount) {
                           spawnIndex = 0;
                        }

                        MenuView.targetScrollX = spawnPoints[spawnIndex][0] * TiledBackground.tileWidth + (TiledBackground.tileWidth >> 1) - 88;
                        MenuView.targetScrollY = spawnPoints[spawnIndex][1] * TiledBackground.tileHeight + (TiledBackground.tileHeight >> 1) - 104;
                     }
                  }

                  // Fire is handled by actionMode; default opens a unit menu for a unit under the
                  // cursor.
                  if (MenuView.keyFire) {
                     MenuView.keyFire = false;
                     switch(actionMode) {
                        case 1:
                           // The flames spread only if fireFlamer reports success.
                           if (isSpecialAction && attackPending) {
                              if (SystemUtil.fireFlamer(targetUnit, isCancelable, cursorTileX, cursorTileY)) {
                                 SystemUtil.spreadFlames(targetUnit, cursorTileX, cursorTileY);
                              }
                           } else if (hoveredUnit != -1) {
                              // The attack is checked again at fire time before resolveAttack, so
                              // a stale attackPending cannot trigger it.
                              if (hoveredUnit != targetUnit && SystemUtil.units[targetUnit][0] != SystemUtil.units[hoveredUnit][0] && SystemUtil.canAttackUnit(targetUnit, hoveredUnit, isRangedAction)) {
                                 resolveAttackResult = SystemUtil.resolveAttack(targetUnit, hoveredUnit, isRangedAction);
                                 if (resolveAttackResult == -2) {
                                    showPopup(0);
                                 } else if (resolveAttackResult == targetUnit) {
                                    focusIndex = -1;
                                    actionMode = 0;
                                    inputState = 2;
                                 }
                              }
                           } else {
                              SystemUtil.canAttackTile(targetUnit, cursorTileX, cursorTileY, isRangedAction, true);
                           }
                           break;
                        case 2:
                           // A placement needs a terrain-5 cell and a successful placeUnit; when
                           // no units are owed placement ends, and on the opening turn the whole
                           // turn ends.
                           if (terrainMap[cursorTileY][cursorTileX] == 5 && SystemUtil.placeUnit(3, cursorTileX, cursorTileY, -1, new int[]{MenuView.nextRandom(7)})) {
                              --remainingUnits;
                              if (remainingUnits <= 0) {
                                 if (isOpeningTurn) {
                                    startTurn(false);
                                    return;
                                 }

                                 actionMode = 0;
                              }
                           }
                           break;
                        default:
                           // Side 0 opens menus only for units whose field 0 is 1, side 1 only for
                           // units whose field 0 is anything else.
                           if (hoveredUnit != -1) {
                              if (turnSide == 0) {
                                 if (SystemUtil.units[hoveredUnit][0] == 1) {
                                    focusIndex = hoveredUnit;
                                    openUnitMenu(1, focusIndex);
                                 }
                              } else if (SystemUtil.units[hoveredUnit][0] != 1) {
                                 focusIndex = hoveredUnit;
                                 openUnitMenu(6, focusIndex);
                              }
                           }
                     }
                  }

                  // Back from targeting reopens the acting unit's menu; from placement it opens
                  // page 5; otherwise the side's menu, page 0 or 4.
                  if (!SystemUtil.hasTarget && MenuView.consumeBackSoftKey()) {
                     if (actionMode == 1) {
                        inputState = 3;
                        focusIndex = targetUnit;
                        actionMode = 0;
                        if (turnSide == 0) {
                           openUnitMenu(1, focusIndex);
                        } else {
                           openUnitMenu(6, focusIndex);
                        }
                     } else if (actionMode == 2) {
                        openMenu(5);
                     } else if (turnSide == 0) {
                        openMenu(0);
                     } else {
                        openMenu(4);
                     }
                  }

                  // Pound and star only move the camera to the unit pickUnit or pickNextUnit
                  // returns; focusIndex is reset to -1 afterwards.
                  if (MenuView.keyPound) {
                     MenuView.keyPound = false;
                     focusIndex = SystemUtil.pickUnit(turnSide == 0, -1);
                     inputState = 2;
                     actionMode = 0;
                     if (focusIndex != -1) {
                        MenuView.targetScrollX = SystemUtil.units[focusIndex][1] * TiledBackground.tileWidth + SystemUtil.units[focusIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
                        MenuView.targetScrollY = SystemUtil.units[focusIndex][2] * TiledBackground.tileHeight + SystemUtil.units[focusIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
                     }
                     focusIndex = -1;
                  } else if (MenuView.keyStar) {
                     MenuView.keyStar = false;
                     focusIndex = SystemUtil.pickNextUnit(turnSide == 0, -1);
                     inputState = 2;
                     actionMode = 0;
                     if (focusIndex != -1) {
                        MenuView.targetScrollX = SystemUtil.units[focusIndex][1] * TiledBackground.tileWidth + SystemUtil.units[focusIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
                        MenuView.targetScrollY = SystemUtil.units[focusIndex][2] * TiledBackground.tileHeight + SystemUtil.units[focusIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
                     }
                     focusIndex = -1;
                  }
                  break;
               case 3:
                  switch(actionMode) {
                     case 0:
                        // With a unit selected, select runs every frame and the camera and cursor
                        // tile stay on that unit.
                        SystemUtil.select(focusIndex, false);
                        if (focusIndex != -1) {
                           MenuView.targetScrollX = SystemUtil.units[focusIndex][1] * TiledBackground.tileWidth + SystemUtil.units[focusIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
                           MenuView.targetScrollY = SystemUtil.units[focusIndex][2] * TiledBackground.tileHeight + SystemUtil.units[focusIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
                           cursorTileX = SystemUtil.units[focusIndex][1];
                           cursorTileY = SystemUtil.units[focusIndex][2];
                        }
                  }

                  // Back reopens the selected unit's menu.
                  if (!SystemUtil.hasTarget && MenuView.consumeBackSoftKey()) {
                     if (turnSide == 0) {
                        openUnitMenu(1, focusIndex);
                     } else {
                        openUnitMenu(6, focusIndex);
                     }
                  }

                  // Unit cycling here starts from the selected unit rather than from -1.
                  if (MenuView.keyPound) {
                     MenuView.keyPound = false;
                     focusIndex = SystemUtil.pickUnit(turnSide == 0, focusIndex);
                     inputState = 2;
                     actionMode = 0;
                     MenuView.targetScrollX = SystemUtil.units[focusIndex][1] * TiledBackground.tileWidth + SystemUtil.units[focusIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
                     MenuView.targetScrollY = SystemUtil.units[focusIndex][2] * TiledBackground.tileHeight + SystemUtil.units[focusIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
                     focusIndex = -1;
                  } else if (MenuView.keyStar) {
                     MenuView.keyStar = false;
                     focusIndex = SystemUtil.pickNextUnit(turnSide == 0, focusIndex);
                     inputState = 2;
                     actionMode = 0;
                     MenuView.targetScrollX = SystemUtil.units[focusIndex][1] * TiledBackground.tileWidth + SystemUtil.units[focusIndex][5] + (TiledBackground.tileWidth >> 1) - 88;
                     MenuView.targetScrollY = SystemUtil.units[focusIndex][2] * TiledBackground.tileHeight + SystemUtil.units[focusIndex][6] + (TiledBackground.tileHeight >> 1) - 104;
                     focusIndex = -1;
                  }
                  break;
               case 4:
                  // Keys wait until the requested page has slid in; up and down wrap over the
                  // page's options, each ending this frame's handling.
                  if (requestedMenu == menuPage) {
                     if (MenuView.keyDown) {
                        MenuView.keyDown = false;
                        ++menuCursor;
                        if (menuCursor >= menuOptions[menuPage].length) {
                           menuCursor = 0;
                        }
                        break;
                     }

                     if (MenuView.keyUp) {
                        MenuView.keyUp = false;
                        --menuCursor;
                        if (menuCursor < 0) {
                           menuCursor = menuOptions[menuPage].length - 1;
                        }
                        break;
                     }

                     // Only the left soft key or fire activates the highlighted option.
                     if (!MenuView.consumeLeftSoftKey() && !MenuView.keyFire) {
                        break;
                     }

                     MenuView.keyFire = false;
                     switch(menuPage) {
                        case 0:
                        case 4:
                        case 5:
                           // Side-level options: 0 and 1 lead to the confirmation state 5, 2
                           // returns to the cursor, 7 arms the reserve, 11 opens the overview map,
                           // 15 enters look mode.
                           switch(menuOptions[menuPage][menuCursor]) {
                              case 0:
                              case 1:
                                 inputState = 5;
                                 break;
                              case 2:
                                 inputState = 2;
                                 break;
                              case 7:
                                 SystemUtil.reserveArmed = true;
                                 inputState = 2;
                                 break;
                              case 11:
                                 isDialogOpen = true;
                                 mapReady = false;
                                 mapDrawn = false;
                                 break;
                              case 15:
                                 isLooking = true;
                                 inputState = 2;
                                 break;
                           }
                           break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                           // Unit options: 2 closes the menu, 3 and 4 select the unit, 5 and 14
                           // start ranged targeting, 6 and 12 melee targeting, 8, 9, 10 and 13
                           // call SystemUtil directly.
                           switch(menuOptions[menuPage][menuCursor]) {
                              case 2:
                                 focusIndex = -1;
                                 inputState = 2;
                                 break;
                              case 3:
                              case 4:
                                 actionMode = 0;
                                 inputState = 3;
                                 break;
                              case 5:
                                 actionMode = 1;
                                 inputState = 2;
                                 targetUnit = focusIndex;
                                 isRangedAction = true;
                                 isSpecialAction = false;
                                 isCancelable = false;
                                 break;
                              case 6:
                              case 12:
                                 actionMode = 1;
                                 inputState = 2;
                                 targetUnit = focusIndex;
                                 isRangedAction = false;
                                 isSpecialAction = false;
                                 break;
                              case 8:
                                 // When setOverwatch fails the menu stays open.
                                 if (SystemUtil.setOverwatch(focusIndex)) {
                                    focusIndex = -1;
                                    inputState = 2;
                                 }
                                 break;
                              case 9:
                                 // After a successful clearJam the menu is reopened, so
                                 // openUnitMenu can pick page 3 or 2 again from the unit's fields.
                                 if (SystemUtil.clearJam(focusIndex)) {
                                    openUnitMenu(1, focusIndex);
                                 }
                                 break;
                              case 10:
                                 // Uses focusIndex when set, otherwise the last targeting unit.
                                 if (focusIndex != -1) {
                                    SystemUtil.setGuard(focusIndex);
                                 } else {
                                    SystemUtil.setGuard(targetUnit);
                                 }
                                 break;
                              case 13:
                                 SystemUtil.revealBlip(focusIndex, true);
                                 focusIndex = -1;
                                 inputState = 2;
                                 break;
                              case 14:
                                 // Flamer targeting starts only when canFlame allows it.
                                 if (SystemUtil.canFlame(focusIndex, false)) {
                                    actionMode = 1;
                                    inputState = 2;
                                    targetUnit = focusIndex;
                                    isRangedAction = true;
                                    isSpecialAction = true;
                                    isCancelable = false;
                                 }
                                 break;
                           }
                           break;
                     }
                  }
                  break;
               // Confirmation: back returns to the cursor, select or the both-flags case ends the
               // turn.
               case 5:
                  if (MenuView.consumeBackSoftKey()) {
                     inputState = 2;
                  } else if (playerBEnabled && playerAEnabled || MenuView.consumeSelectSoftKey()) {
                     startTurn(false);
                  }
                  break;
            }
         }
      }

      // Units and particles advance every frame that reaches this point, in every input state.
      SystemUtil.updateUnits();
      MenuView.particleConfig.updateParticles();
      // Keeps the camera on the padded map, e.g. mapMaxX 45 with 24-pixel tiles allows scrollX up
      // to 45 * 24 - 176 = 904.
      if (MenuView.scrollX < 0) {
         MenuView.scrollX = 0;
      } else if (MenuView.scrollX > mapMaxX * TiledBackground.tileWidth - 176) {
         MenuView.scrollX = mapMaxX * TiledBackground.tileWidth - 176;
      }

      if (MenuView.scrollY < 0) {
         MenuView.scrollY = 0;
      } else if (MenuView.scrollY > mapMaxY * TiledBackground.tileHeight - 208) {
         MenuView.scrollY = mapMaxY * TiledBackground.tileHeight - 208;
      }

      // Eases the camera toward any pending target after the clamp.
      MenuView.updateScroll();
   }

   public static final void showDialog() {
      // Chooses result text and records progress, then blocks play in inputState 8 and calls
      // saveRecord(0). The branches are GameStateController.state 1 first, then tutorial, then
      // pendingFailure with the player flags.
      MenuView.drawScrollingTextInArea(null, true, 40, 184);
      // In state 1 the result comes from RaycastEngine, and a win sets a badge bit by mode: 0 sets
      // 2, 1 sets 1, 2 sets 4; bits are OR-ed, so earlier badges stay.
      if (GameStateController.state == 1) {
         if (RaycastEngine.playerIsMarine) {
            if (RaycastEngine.missionWon) {
               MenuView.wrappedLines = marineVictorySlide;
            } else {
               MenuView.wrappedLines = marineDefeatSlide;
            }
         } else if (RaycastEngine.missionWon) {
            MenuView.wrappedLines = stealerVictorySlide;
         } else {
            MenuView.wrappedLines = stealerDefeatSlide;
         }

         if (RaycastEngine.missionWon) {
            if (RaycastEngine.playerIsMarine) {
               switch(RaycastEngine.selectedMode) {
                  case 0:
                     flagsGridA[selectedRow][selectedCol] |= 2;
                     break;
                  case 1:
                     flagsGridA[selectedRow][selectedCol] |= 1;
                     break;
                  case 2:
                     flagsGridA[selectedRow][selectedCol] |= 4;
                     break;
               }
            } else {
               switch(RaycastEngine.selectedMode) {
                  case 0:
                     flagsGridB[selectedRow][selectedCol] |= 2;
                     break;
                  case 1:
                     flagsGridB[selectedRow][selectedCol] |= 1;
                     break;
                  case 2:
                     flagsGridB[selectedRow][selectedCol] |= 4;
                     break;
               }
            }
         }
      } else if (isTutorial) {
         // A tutorial pass marks its cell 2 through currentGrid.
         if (tutorialPassed) {
            MenuView.wrappedLines = winSlides;
            currentGrid[selectedRow][selectedCol] = 2;
         } else {
            MenuView.wrappedLines = failSlides;
         }
      } else if (pendingFailure) {
         // With pendingFailure: both flags show marinesWinSlide, only A shows stealerDefeatSlide,
         // and only B or neither shows marineVictorySlide, marks grid A and unlocks its next
         // cells.
         if (playerAEnabled && playerBEnabled) {
            MenuView.wrappedLines = marinesWinSlide;
         } else if (playerAEnabled && !playerBEnabled) {
            MenuView.wrappedLines = stealerDefeatSlide;
         } else {
            MenuView.wrappedLines = marineVictorySlide;
            missionGridA[selectedRow][selectedCol] = 2;
            unlockNextMissions(true);
         }
      } else if (playerAEnabled && playerBEnabled) {
         MenuView.wrappedLines = stealersWinSlide;
      } else if (playerAEnabled && !playerBEnabled) {
         MenuView.wrappedLines = stealerVictorySlide;
         missionGridB[selectedRow][selectedCol] = 2;
         unlockNextMissions(false);
      } else {
         MenuView.wrappedLines = marineDefeatSlide;
      }

      // Play stops in inputState 8 until updateGame sees the select soft key.
      GameStateController.state = 0;
      inputState = 8;
      MenuView.textData.saveRecord(0);
   }

   /**
    * Opens the next block of cells once the previous block is all 2, e.g. finishing row 1 column 3
    * after columns 1 and 2 opens row 1 columns 4 to 6; grid A or B is chosen by gridA.
    */
   private static void unlockNextMissions(boolean gridA) {
      if (gridA) {
         // Blocks in order: row 1 columns 1-3, row 1 columns 4-6, row 2 columns 1-3 (also turning
         // row 2 column 0 from 3 to 4), then row 2 columns 4-6 while none of those is 2. Only
         // cells at 0 become 1, so finished cells keep 2.
         if (missionGridA[1][1] == 2 && missionGridA[1][2] == 2 && missionGridA[1][3] == 2) {
            if (missionGridA[1][4] == 2 && missionGridA[1][5] == 2 && missionGridA[1][6] == 2) {
               if (missionGridA[2][1] == 2 && missionGridA[2][2] == 2 && missionGridA[2][3] == 2) {
                  if (missionGridA[2][4] != 2 && missionGridA[2][5] != 2 && missionGridA[2][6] != 2) {
                     if (missionGridA[2][4] == 0) {
                        missionGridA[2][4] = 1;
                     }
                     if (missionGridA[2][5] == 0) {
                        missionGridA[2][5] = 1;
                     }
                     if (missionGridA[2][6] == 0) {
                        missionGridA[2][6] = 1;
                        return;
                     }
                  }
               } else {
                  if (missionGridA[2][0] == 3) {
                     missionGridA[2][0] = 4;
                  }
                  if (missionGridA[2][1] == 0) {
                     missionGridA[2][1] = 1;
                  }
                  if (missionGridA[2][2] == 0) {
                     missionGridA[2][2] = 1;
                  }
                  if (missionGridA[2][3] == 0) {
                     missionGridA[2][3] = 1;
                     return;
                  }
               }
            } else {
               if (missionGridA[1][4] == 0) {
                  missionGridA[1][4] = 1;
               }
               if (missionGridA[1][5] == 0) {
                  missionGridA[1][5] = 1;
               }
               if (missionGridA[1][6] == 0) {
                  missionGridA[1][6] = 1;
                  return;
               }
            }
         }
      } else if (missionGridB[1][1] == 2 && missionGridB[1][2] == 2 && missionGridB[1][3] == 2) {
         if (missionGridB[1][4] == 2 && missionGridB[1][5] == 2 && missionGridB[1][6] == 2) {
            if (missionGridB[2][1] == 2 && missionGridB[2][2] == 2 && missionGridB[2][3] == 2) {
               if (missionGridB[2][4] != 2 && missionGridB[2][5] != 2 && missionGridB[2][6] != 2) {
                  if (missionGridB[2][4] == 0) {
                     missionGridB[2][4] = 1;
                  }
                  if (missionGridB[2][5] == 0) {
                     missionGridB[2][5] = 1;
                  }
                  if (missionGridB[2][6] == 0) {
                     missionGridB[2][6] = 1;
                     return;
                  }
               }
            } else {
               if (missionGridB[2][0] == 3) {
                  missionGridB[2][0] = 4;
               }
               if (missionGridB[2][1] == 0) {
                  missionGridB[2][1] = 1;
               }
               if (missionGridB[2][2] == 0) {
                  missionGridB[2][2] = 1;
               }
               if (missionGridB[2][3] == 0) {
                  missionGridB[2][3] = 1;
                  return;
               }
            }
         } else {
            if (missionGridB[1][4] == 0) {
               missionGridB[1][4] = 1;
            }
            if (missionGridB[1][5] == 0) {
               missionGridB[1][5] = 1;
            }
            if (missionGridB[1][6] == 0) {
               missionGridB[1][6] = 1;
            }
         }
      }
   }

   /**
    * Renders one frame from the same state updateGame uses: raycast view, overview map, result
    * screen, confirmation screen, the tactical map with overlays, or the turn-start text.
    */
   public static final void drawGame(Graphics graphics) {
      if (isLooking) {
         cursorTileX = (MenuView.scrollX + 88) * TiledBackground.parallaxScale >> 16;
         cursorTileY = (MenuView.scrollY + 104) * TiledBackground.parallaxScale >> 16;
         // Raycast coordinates are tile centres at 64 units per tile in 16.16 fixed point, with y
         // mirrored, e.g. tile (3, 10) gives x = 224 << 16 and y = ((64 - 10) * 64 - 32) << 16 =
         // 3424 << 16.
         RaycastEngine.playerX = cursorTileX * 64 + 32 << 16;
         RaycastEngine.playerY = (64 - cursorTileY) * 64 - 32 << 16;
         RaycastEngine.render(graphics, RaycastEngine.playerX, RaycastEngine.playerY, RaycastEngine.viewAngle);
         return;
      }

      if (isDialogOpen && mapReady) {
         // overview map, drawn once
         if (!mapDrawn) {
            // Width and height in tiles, e.g. columns 10 to 40 give 31 tiles.
            mapWidth = mapMaxX - 4 - mapMinX;
            mapHeight = mapMaxY - 4 - mapMinY;
            mapCellX = 0;
            mapCellY = 0;
            mapScale = 5;
            // Picks the largest scale from 5 down to 1 pixels per tile that fits 168 by 200, e.g.
            // 40 by 30 tiles: 5 gives 200 and is too wide, 4 gives 160 by 120 and fits.
            while(mapWidth * mapScale > 168 || mapHeight * mapScale > 200) {
               if (--mapScale < 1) {
                  mapScale = 1;
                  break;
               }
            }

            // Centres the map on the 176 by 208 screen.
            int left = 176 - mapWidth * mapScale >> 1;
            int top = 208 - mapHeight * mapScale >> 1;
            graphics.setClip(left - 1, top - 1, mapWidth * mapScale + 3, mapHeight * mapScale + 3);
            for(int y = mapMinY; y < mapMaxY - 4; ++y) {
               for(int x = mapMinX; x < mapMaxX - 4; ++x) {
                  // Colour by terrain value; values without a case, such as the objective value
                  // 11, use the default.
                  switch(terrainMap[y][x]) {
                     case 0:
                        graphics.setColor(25, 25, 25);
                        break;
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                        graphics.setColor(100, 100, 100);
                        break;
                     case 5:
                        graphics.setColor(150, 25, 150);
                        break;
                     case 6:
                     case 8:
                        graphics.setColor(150, 150, 150);
                        break;
                     case 7:
                        graphics.setColor(200, 200, 200);
                        break;
                     case 9:
                     default:
                        graphics.setColor(0, 0, 150);
                        break;
                     case 10:
                        graphics.setColor(255, 255, 0);
                        break;
                  }

                  graphics.fillRect(left + mapCellX * mapScale, top + mapCellY * mapScale, mapScale, mapScale);
                  // An occupied non-empty cell is repainted dark with an inset square coloured by
                  // the unit's field 0.
                  if (terrainMap[y][x] != 0) {
                     mapUnit = SystemUtil.unitAt(x, y);
                     if (mapUnit != -1) {
                        graphics.setColor(25, 25, 25);
                        graphics.fillRect(left + mapCellX * mapScale, top + mapCellY * mapScale, mapScale, mapScale);
                        if (SystemUtil.units[mapUnit][0] == 1) {
                           graphics.setColor(255, 0, 0);
                        } else if (SystemUtil.units[mapUnit][0] == 2) {
                           graphics.setColor(0, 0, 255);
                        } else if (SystemUtil.units[mapUnit][0] == 3) {
                           graphics.setColor(0, 255, 0);
                        } else {
                           graphics.setColor(255, 255, 255);
                        }

                        graphics.fillRect(left + (mapCellX * mapScale + 1), top + (mapCellY * mapScale + 1), mapScale - 2, mapScale - 2);
                     }
                  }

                  ++mapCellX;
               }

               mapCellX = 0;
               ++mapCellY;
            }

            // The viewport box is placed at the tile under the screen's top-left corner, not the
            // centre used elsewhere.
            cursorTileX = MenuView.scrollX * TiledBackground.parallaxScale >> 16;
            cursorTileY = MenuView.scrollY * TiledBackground.parallaxScale >> 16;
            graphics.setColor(255, 255, 255);
            graphics.drawRect(left + (cursorTileX - mapMinX) * mapScale, top + (cursorTileY - mapMinY) * mapScale, 16, 20);
            graphics.setColor(75, 75, 150);
            graphics.drawRect(left, top, mapWidth * mapScale, mapHeight * mapScale);
            graphics.setColor(0);
            graphics.drawRect(left - 1, top - 1, mapWidth * mapScale + 2, mapHeight * mapScale + 2);
            graphics.setClip(0, 0, 176, 208);
            MenuView.drawSoftKeyLabels(graphics, 1, -1);
            // Later frames with the dialog open draw nothing, so the map painted here stays on
            // screen.
            mapDrawn = true;
            return;
         }
      } else {
         // A normal frame marks the map as ready for the next frame with the dialog open.
         mapReady = true;
         // Result screen frame: a missing playerAEnabled shows the side-0 border, a missing
         // playerBEnabled the side-1 border, and with both set the border follows turnSide.
         if (inputState == 8) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (!playerAEnabled) {
               drawMarineFrame(graphics);
            } else if (!playerBEnabled) {
               drawStealerFrame(graphics);
            } else if (turnSide == 0) {
               drawMarineFrame(graphics);
            } else {
               drawStealerFrame(graphics);
            }

            MenuView.drawScrollingText(graphics, false);
            MenuView.drawSoftKeyLabels(graphics, -1, 2);
            return;
         }

         // Confirmation screen: side border, statusMessage centred, soft keys 4 and 3.
         if (inputState == 5) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (turnSide == 0) {
               drawMarineFrame(graphics);
            } else {
               drawStealerFrame(graphics);
            }

            graphics.setColor(16777215);
            graphics.drawString(statusMessage, 88, 104, 17);
            MenuView.drawSoftKeyLabels(graphics, 4, 3);
            return;
         }

         // Every state except the turn-start text draws the full tactical view.
         if (inputState != 1) {
            graphics.setClip(0, 0, 176, 208);
            TiledBackground.render(graphics, MenuView.scrollX, MenuView.scrollY);
            // markers blink: shown for the second half of each cycle
            if (++blinkTimer > 10) {
               graphics.setClip(0, 0, 176, 208);
               // Special points whose first value is -1 are skipped.
               if (specialPoints != null) {
                  for(int point = 0; point < specialPoints.length; ++point) {
                     if (specialPoints[point][0] != -1) {
                        drawX = specialPoints[point][0] * TiledBackground.tileWidth - MenuView.scrollX;
                        drawY = specialPoints[point][1] * TiledBackground.tileHeight - MenuView.scrollY;
                        // Culls icons more than a tile off the top or left, or past the screen
                        // plus margin at the right or bottom.
                        if (drawX <= 176 + TiledBackground.marginX && drawY <= 208 + TiledBackground.marginY && drawX >= -TiledBackground.tileWidth && drawY >= -TiledBackground.tileHeight) {
                           MenuView.tacmapIconSprite.setFrame(2);
                           MenuView.tacmapIconSprite.paintAt(graphics, drawX + 12, drawY + 12);
                        }
                     }
                  }
               }

               // Marker points use frame 3 and extra positions frame 4, in the same blink window.
               for(int point = 0; point < markerPoints.length; ++point) {
                  if (markerPoints[point][0] != -1) {
                     drawX = markerPoints[point][0] * TiledBackground.tileWidth - MenuView.scrollX;
                     drawY = markerPoints[point][1] * TiledBackground.tileHeight - MenuView.scrollY;
                     if (drawX <= 176 + TiledBackground.marginX && drawY <= 208 + TiledBackground.marginY && drawX >= -TiledBackground.tileWidth && drawY >= -TiledBackground.tileHeight) {
                        MenuView.tacmapIconSprite.setFrame(3);
                        MenuView.tacmapIconSprite.paintAt(graphics, drawX + 12, drawY + 12);
                     }
                  }
               }

               for(int point = 0; point < extraCount; ++point) {
                  drawX = extraPositions[point][0] * TiledBackground.tileWidth - MenuView.scrollX;
                  drawY = extraPositions[point][1] * TiledBackground.tileHeight - MenuView.scrollY;
                  if (drawX <= 176 + TiledBackground.marginX && drawY <= 208 + TiledBackground.marginY && drawX >= -TiledBackground.tileWidth && drawY >= -TiledBackground.tileHeight) {
                     MenuView.tacmapIconSprite.setFrame(4);
                     MenuView.tacmapIconSprite.paintAt(graphics, drawX + 12, drawY + 12);
                  }
               }

               // Past 20 the counter restarts, giving 11 lit frames out of every 21.
               if (blinkTimer > 20) {
                  blinkTimer = 0;
               }
            }

            // Effect cells with a non-zero x draw a flame; the flame sprite advances once per
            // frame whether or not any are visible.
            for(int cell = 0; cell < SystemUtil.effectCells.length; ++cell) {
               if (SystemUtil.effectCells[cell][0] != 0) {
                  drawX = SystemUtil.effectCells[cell][0] * TiledBackground.tileWidth - MenuView.scrollX;
                  drawY = SystemUtil.effectCells[cell][1] * TiledBackground.tileHeight - MenuView.scrollY;
                  if (drawX <= 176 + TiledBackground.marginX && drawY <= 208 + TiledBackground.marginY && drawX >= -TiledBackground.tileWidth && drawY >= -TiledBackground.tileHeight) {
                     graphics.setClip(0, 0, 176, 208);
                     MenuView.tacmapFlameSprite.paintAt(graphics, drawX, drawY);
                  }
               }
            }

            MenuView.tacmapFlameSprite.nextFrame();
            graphics.setClip(0, 0, 176, 208);
            MenuView.particleConfig.drawParticles(graphics);
            graphics.setClip(0, 0, 176, 208);
            SystemUtil.drawUnits(graphics);
            if (turnSide == 0) {
               drawMarineFrame(graphics);
            } else {
               drawStealerFrame(graphics);
            }

            // Crosshair sequence: 2 when an action is ready, 1 when the side's cursor flag is set,
            // else 0, all hidden while SystemUtil is busy.
            switch(inputState) {
               case 2:
                  if (!SystemUtil.busy) {
                     if (attackPending) {
                        MenuView.tacCrosshairSprite.setSequence(2);
                     } else if (cursorOnMarineSide && turnSide == 0) {
                        MenuView.tacCrosshairSprite.setSequence(1);
                     } else if (cursorOnStealerSide && turnSide == 1) {
                        MenuView.tacCrosshairSprite.setSequence(1);
                     } else {
                        MenuView.tacCrosshairSprite.setSequence(0);
                     }

                     // The flags are cleared after use so updateGame must set them again each
                     // frame.
                     cursorOnMarineSide = false;
                     cursorOnStealerSide = false;
                     attackPending = false;
                     MenuView.tacCrosshairSprite.paintAt(graphics, 88, 104);
                     MenuView.tacCrosshairSprite.nextFrame();
                  }
                  break;
               case 4:
                  // In menu state the highlighted option's label lines appear below the screen
                  // centre.
                  MenuView.drawOutlinedLines(graphics, menuLabels[menuOptions[menuPage][menuCursor]], Constants.menuFont, 88, 128, 17, 16777215, 0);
                  break;
            }

            // In placement mode popup 4 reappears whenever the previous one has faded.
            if (actionMode == 2 && popupIndex == -1) {
               showPopup(4);
            }

            // slide the action menu in or out
            if (inputState == 4 && menuPage == requestedMenu) {
               // Slides up 16 pixels per frame until the whole page is visible, e.g. 3 options of
               // 24 pixels stop at 128, the first step not above 208 - 72 = 136.
               if (menuOffsetY > 208 - menuOptions[menuPage].length * MenuView.iconsOnSprite.getFrameHeight()) {
                  menuOffsetY -= 16;
               }
            } else if (menuOffsetY < 208) {
               // Any other state slides the page back down 16 pixels per frame.
               menuOffsetY += 16;
            } else {
               // Only once fully hidden does the page swap and the cursor reset, so a new page
               // always slides in from the bottom.
               menuPage = requestedMenu;
               menuCursor = 0;
            }

            // The page is drawn even when hidden, at 208 or below.
            for(int option = 0; option < menuOptions[menuPage].length; ++option) {
               if (option == menuCursor) {
                  MenuView.iconsOnSprite.setFrame(menuOptions[menuPage][option]);
                  MenuView.iconsOnSprite.paintAt(graphics, menuX, menuOffsetY + option * MenuView.iconsOnSprite.getFrameHeight());
               } else {
                  MenuView.iconsOffSprite.setFrame(menuOptions[menuPage][option]);
                  MenuView.iconsOffSprite.paintAt(graphics, menuX, menuOffsetY + option * MenuView.iconsOffSprite.getFrameHeight());
               }
            }

            // The cap icon rides above the menu whenever the current side's flag is not set.
            if (turnSide == 0 && !playerAEnabled || turnSide == 1 && !playerBEnabled) {
               MenuView.capIconSprite.paintAt(graphics, menuX, menuOffsetY - MenuView.capIconSprite.getFrameHeight());
               MenuView.capIconSprite.nextFrame();
            }

            drawUnitInfo(graphics);
            drawPopup(graphics);
            return;
         }

         // The turn-start text screen draws only when at most one flag is set; with both set
         // updateGame leaves state 1 without waiting.
         if (!playerBEnabled || !playerAEnabled) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            MenuView.drawScrollingText(graphics, false);
            graphics.setColor(14540287);
            // Counters go on the bottom line, the move counter moving one line up when a kill
            // target is also shown.
            if (missionLimits[2] > 0) {
               graphics.drawString(killLabel + " " + killCount + "/" + missionLimits[2], 88, 192, 33);
               if (missionLimits[1] > 0) {
                  graphics.drawString(moveLabel + " " + moveCount + "/" + missionLimits[1], 88, 176, 33);
               }
            } else if (missionLimits[1] > 0) {
               graphics.drawString(moveLabel + " " + moveCount + "/" + missionLimits[1], 88, 192, 33);
            }

            graphics.setColor(255, 255, 255);
            // The opening side-1 turn shows resumeText instead of the turn counter, which
            // otherwise reads n/limit when missionLimits[4] is set.
            if (turnSide != 0 && isOpeningTurn) {
               graphics.drawString(resumeText, 88, 26, 17);
            } else if (missionLimits[4] > 0) {
               graphics.drawString(turnLabel + " " + turnNumber + "/" + missionLimits[4], 88, 26, 17);
            } else {
               graphics.drawString(turnLabel + " " + turnNumber, 88, 26, 17);
            }

            if (turnSide == 0) {
               drawMarineFrame(graphics);
            } else {
               drawStealerFrame(graphics);
            }

            MenuView.drawSoftKeyLabels(graphics, -1, 9);
         }
      }
   }

   /**
    * Converts terrain values into TiledBackground tile indices (tileMap is [x][y]), records the
    * map bounds, adds per-mission fixed tiles and objectives, then runs two passes that choose
    * edge and corner tiles for empty cells beside non-empty ones.
    */
   public static final void buildTileMap(int[][] map) {
      mapMaxX = 0;
      mapMaxY = 0;
      mapMinX = 64;
      mapMinY = 64;
      wallRun = 0;
      wallRunLimit = 10;
      wallTileFirst = 13;
      wallTileLast = 16;
      wallTile = wallTileFirst;
      for(int row = 0; row < map.length; ++row) {
         for(int col = 0; col < map[0].length; ++col) {
            switch(map[row][col]) {
               case 0:
                  TiledBackground.tileMap[col][row] = 0;
                  break;
               case 1:
                  // every few floor tiles gets a decorated variant
                  if (++wallRun > wallRunLimit) {
                     // On the 11th value-1 cell in a row the decorated tile is placed and the
                     // variant advances, wrapping from 16 back to 13.
                     TiledBackground.tileMap[col][row] = wallTile;
                     if (++wallTile > wallTileLast) {
                        wallTile = wallTileFirst;
                     }

                     wallRun = 0;
                     break;
                  }

                  TiledBackground.tileMap[col][row] = 1;
                  break;
               case 2:
               case 3:
               case 4:
                  TiledBackground.tileMap[col][row] = 2;
                  break;
               case 5:
                  TiledBackground.tileMap[col][row] = 3;
                  break;
               case 6:
               case 8:
                  // Values 6, 8 and 7 look at the cell to the left, so they require a column of at
                  // least 1; an empty left cell gives a different tile.
                  if (map[row][col - 1] == 0) {
                     TiledBackground.tileMap[col][row] = 6;
                     break;
                  }

                  TiledBackground.tileMap[col][row] = 8;
                  break;
               case 7:
                  if (map[row][col - 1] == 0) {
                     TiledBackground.tileMap[col][row] = 5;
                     break;
                  }

                  TiledBackground.tileMap[col][row] = 7;
                  break;
               case 10:
                  TiledBackground.tileMap[col][row] = 4;
                  break;
            }

            // Bounds cover every non-empty cell, whatever its value.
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

      // Five tiles of padding past the last non-empty row and column.
      mapMaxX += 5;
      mapMaxY += 5;
      // Objective state is reset here, before the per-mission setup, for every mission.
      extraCount = 0;
      hasObjective = false;
      objectiveTimed = false;
      objectiveCapture = false;
      // Missions that need them get fixed tiles and objective setup by row and column; writing 11
      // into map marks the objective cell as non-empty for the passes below.
      switch(selectedRow) {
         case 1:
            switch(selectedCol) {
               case 1:
                  TiledBackground.tileMap[13][30] = 12;
                  TiledBackground.tileMap[14][30] = 12;
                  TiledBackground.tileMap[15][30] = 12;
                  break;
               case 4:
                  TiledBackground.tileMap[17][15] = 11;
                  TiledBackground.tileMap[17][26] = 11;
                  break;
               case 6:
                  TiledBackground.tileMap[29][38] = 10;
                  map[38][29] = 11;
                  hasObjective = true;
                  objectiveTimed = true;
                  objectiveX = 29;
                  objectiveY = 38;
                  break;
            }
            break;
         case 2:
            switch(selectedCol) {
               case 1:
                  TiledBackground.tileMap[35][21] = 12;
                  map[21][35] = 11;
                  // Mission row 2, column 1 requires a unit on tile (34, 21), beside the marked
                  // cell at (35, 21).
                  extraPositions[extraCount][0] = 34;
                  extraPositions[extraCount][1] = 21;
                  ++extraCount;
                  break;
               case 5:
                  TiledBackground.tileMap[27][9] = 12;
                  map[9][27] = 11;
                  hasObjective = true;
                  objectiveCapture = true;
                  objectiveX = 27;
                  objectiveY = 9;
                  break;
            }
            break;
      }

      // wall edges next to floor
      for(int row = 1; row < map.length - 1; ++row) {
         for(int col = 1; col < map[0].length - 1; ++col) {
            // Only empty cells get edge tiles; the tests run left, right, above, below in that
            // order, so a cell with several neighbours takes the first match.
            if (map[row][col] == 0) {
               if (map[row][col - 1] == 0 && map[row][col + 1] != 0) {
                  if (map[row - 1][col] != 0) {
                     TiledBackground.tileMap[col][row] = 18;
                  } else if (map[row + 1][col] != 0) {
                     TiledBackground.tileMap[col][row] = 20;
                  } else {
                     TiledBackground.tileMap[col][row] = 24;
                  }
               } else if (map[row][col + 1] == 0 && map[row][col - 1] != 0) {
                  if (map[row - 1][col] != 0) {
                     TiledBackground.tileMap[col][row] = 17;
                  } else if (map[row + 1][col] != 0) {
                     TiledBackground.tileMap[col][row] = 19;
                  } else {
                     TiledBackground.tileMap[col][row] = 23;
                  }
               } else if (map[row - 1][col] == 0 && map[row + 1][col] != 0) {
                  if (map[row][col - 1] != 0) {
                     TiledBackground.tileMap[col][row] = 19;
                  } else if (map[row][col + 1] != 0) {
                     TiledBackground.tileMap[col][row] = 20;
                  } else {
                     TiledBackground.tileMap[col][row] = 21;
                  }
               } else if (map[row + 1][col] == 0 && map[row - 1][col] != 0) {
                  if (map[row][col - 1] != 0) {
                     TiledBackground.tileMap[col][row] = 17;
                  } else if (map[row][col + 1] != 0) {
                     TiledBackground.tileMap[col][row] = 18;
                  } else {
                     TiledBackground.tileMap[col][row] = 22;
                  }
               }
            }
         }
      }

      // outer wall corners
      for(int row = 1; row < map.length - 1; ++row) {
         for(int col = 1; col < map[0].length - 1; ++col) {
            if (map[row][col] == 0) {
               // Corners are tested after the edge pass and overwrite its choice for an empty cell
               // whose two empty neighbours meet at a non-empty diagonal.
               if (map[row][col + 1] == 0 && map[row + 1][col] == 0 && map[row + 1][col + 1] != 0) {
                  TiledBackground.tileMap[col][row] = 25;
               } else if (map[row][col - 1] == 0 && map[row + 1][col] == 0 && map[row + 1][col - 1] != 0) {
                  TiledBackground.tileMap[col][row] = 26;
               } else if (map[row][col + 1] == 0 && map[row - 1][col] == 0 && map[row - 1][col + 1] != 0) {
                  TiledBackground.tileMap[col][row] = 27;
               } else if (map[row][col - 1] == 0 && map[row - 1][col] == 0 && map[row - 1][col - 1] != 0) {
                  TiledBackground.tileMap[col][row] = 28;
               }
            }
         }
      }
   }

   /**
    * Reads a mission resource made of sections, each a type byte and a short length, in a fixed
    * order: terrain grid, special points, kind-3 units, one kind-4 unit, three coordinate pairs
    * read but not kept, limits, then triggers.
    */
   public static final void loadMission(String fileName, int[][] map) {
      try {
         missionStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/MISSIONS_TLV/" + fileName);
         missionData = new DataInputStream(missionStream);
         // Four header bytes are compared in order; only a full match consumes a fifth byte before
         // the first section.
         if (missionData.readByte() == 1 && missionData.readByte() == 3 && missionData.readByte() == 3 && missionData.readByte() == 7) {
            missionData.readByte();
         }

         // each section: type byte, length short, data
         missionData.readByte();
         missionData.readShort();
         // The grid's 4096 bytes are read only inside this block, so later sections line up only
         // when map is non-null.
         if (map != null) {
            // Point lists and counts are reset before the grid fills them again.
            spawnCount = 0;
            markerCount = 0;
            for(int point = 0; point < markerPoints.length; ++point) {
               markerPoints[point][0] = -1;
               markerPoints[point][1] = -1;
            }

            unitCellCount = 0;
            for(int row = 0; row < 64; ++row) {
               for(int col = 0; col < 64; ++col) {
                  try {
                     // One byte per cell in row-major order; values 2, 3 and 4 record unit cells,
                     // 5 spawn points, 10 markers. A list overflow throws inside the per-cell try,
                     // so only that record is dropped and reading continues.
                     cellValue = missionData.readByte();
                     map[row][col] = cellValue;
                     switch(cellValue) {
                        case 2:
                           unitCells[unitCellCount][0] = 0;
                           unitCells[unitCellCount][1] = col;
                           unitCells[unitCellCount][2] = row;
                           ++unitCellCount;
                           break;
                        case 3:
                           unitCells[unitCellCount][0] = 1;
                           unitCells[unitCellCount][1] = col;
                           unitCells[unitCellCount][2] = row;
                           ++unitCellCount;
                           break;
                        case 4:
                           unitCells[unitCellCount][0] = 2;
                           unitCells[unitCellCount][1] = col;
                           unitCells[unitCellCount][2] = row;
                           ++unitCellCount;
                           break;
                        case 5:
                           spawnPoints[spawnCount][0] = col;
                           spawnPoints[spawnCount][1] = row;
                           ++spawnCount;
                           break;
                        case 10:
                           markerPoints[markerCount][0] = col;
                           markerPoints[markerCount][1] = row;
                           ++markerCount;
                           break;
                     }
                  } catch (Exception ignored) {
                  }
               }
            }

            // Units from the grid are placed once the whole grid is read.
            placeUnitCells();
         }

         missionData.readByte();
         // The length counts bytes at two per point, e.g. 6 bytes give 3 points.
         specialPointBytes = missionData.readShort();
         if (specialPointBytes != 0) {
            specialPoints = new int[specialPointBytes >> 1][2];
            specialPointIndex = 0;
            for(int offset = 0; offset < specialPointBytes; offset += 2) {
               specialPoints[specialPointIndex][0] = missionData.readByte();
               specialPoints[specialPointIndex][1] = missionData.readByte();
               ++specialPointIndex;
            }
         } else {
            specialPoints = null;
         }

         missionData.readByte();
         unitBytes = missionData.readShort();
         // Each byte pair places a kind-3 unit; tutorials pass a different random parameter.
         for(int offset = 0; offset < unitBytes; offset += 2) {
            readX = missionData.readByte();
            readY = missionData.readByte();
            if (isTutorial) {
               SystemUtil.placeUnit(3, readX, readY, -2, new int[]{MenuView.nextRandom(6) + 1});
            } else {
               SystemUtil.placeUnit(3, readX, readY, -2, new int[]{MenuView.nextRandom(7)});
            }
         }

         missionData.readByte();
         missionData.readShort();
         readX = missionData.readByte();
         readY = missionData.readByte();
         // An x of -1 means the mission has no kind-4 unit.
         if (readX != -1) {
            SystemUtil.placeUnit(4, readX, readY, 2, null);
         }

         missionData.readByte();
         missionData.readShort();
         readX = missionData.readByte();
         readY = missionData.readByte();
         missionData.readByte();
         missionData.readShort();
         readX = missionData.readByte();
         readY = missionData.readByte();
         missionData.readByte();
         missionData.readShort();
         readX = missionData.readByte();
         readY = missionData.readByte();
         missionData.readByte();
         // The section length says how many limit bytes follow, at most the 20 slots of
         // missionLimits.
         sectionLength = missionData.readShort();
         for(int index = 0; index < sectionLength; ++index) {
            missionLimits[index] = missionData.readByte();
         }

         missionData.readByte();
         sectionLength = missionData.readShort();
         int triggerCount = 0;
         // Triples go into triggerData in file order.
         for(int offset = 0; offset < sectionLength - 3; offset += 3) {
            triggerData[triggerCount][0] = missionData.readByte();
            triggerData[triggerCount][1] = missionData.readByte();
            triggerData[triggerCount][2] = missionData.readByte();
            ++triggerCount;
         }
         missionData.close();

         // All 30 unit slots are initialised after the file is read.
         for(int unit = 0; unit < 30; ++unit) {
            SystemUtil.initUnit(unit);
         }
      } catch (Exception ignored) {
      }

      // Runs even after a read failure, building tiles from whatever terrainMap holds.
      buildTileMap(terrainMap);
   }

   /**
    * Paints the border sprite at the left edge and mirrored at x 175.
    */
   public static final void drawMarineFrame(Graphics graphics) {
      MenuView.tsmBorderSprite.setMirrored(false);
      MenuView.tsmBorderSprite.paintAt(graphics, 0, 0);
      MenuView.tsmBorderSprite.setMirrored(true);
      MenuView.tsmBorderSprite.paintAt(graphics, 175, 0);
   }

   /**
    * Same as drawMarineFrame with the side-1 border sprite.
    */
   public static final void drawStealerFrame(Graphics graphics) {
      MenuView.gsBorderSprite.setMirrored(false);
      MenuView.gsBorderSprite.paintAt(graphics, 0, 0);
      MenuView.gsBorderSprite.setMirrored(true);
      MenuView.gsBorderSprite.paintAt(graphics, 175, 0);
   }

   /**
    * Shows the focused unit's field 8 as a digit frame, plus reservePoints when side 0's reserve
    * is armed; any exception, e.g. from an index of -1, skips the rest.
    */
   public static final void drawUnitInfo(Graphics graphics) {
      try {
         if (inputState == 0 && selectedUnitIndex > -1 && unitSelectedFlag || inputState != 0 && focusIndex > -1) {
            unitFrame = SystemUtil.units[focusIndex][8];
            MenuView.apcpSprite.setFrame(0);
            MenuView.apcpSprite.paintAt(graphics, 168, 200);
            MenuView.scoreFont.setFrame(unitFrame);
            MenuView.scoreFont.paintAt(graphics, 156, 183);
            if (SystemUtil.reserveArmed && turnSide == 0) {
               MenuView.apcpSprite.setFrame(1);
               MenuView.apcpSprite.paintAt(graphics, 168, 176);
               MenuView.scoreFont.setFrame(SystemUtil.reservePoints);
               MenuView.scoreFont.paintAt(graphics, 156, 159);
            }
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Layout: opening byte, five ints, two flag bytes, 20 limit ints (103 bytes so far), a
    * special-point flag with count and two ints per point, every units field as an int, terrain-6
    * cells as x,y byte pairs ended by -1,-1, opened doors likewise, then three bytes per effect
    * cell. loadFromRecordStore must read in exactly this order.
    */
   public static final void saveStateToBuffer() {
      try {
         savePos = 0;
         if (isOpeningTurn) {
            saveBuffer[savePos] = 1;
         } else {
            saveBuffer[savePos] = 0;
         }

         ++savePos;
         // Ints are stored little-endian by writeInt; savePos is advanced separately by 4.
         writeInt(turnSide, savePos);
         savePos += 4;
         writeInt(turnNumber, savePos);
         savePos += 4;
         writeInt(killCount, savePos);
         savePos += 4;
         writeInt(moveCount, savePos);
         savePos += 4;
         writeInt(reinforceCount, savePos);
         savePos += 4;
         if (hasObjective) {
            saveBuffer[savePos] = 1;
         } else {
            saveBuffer[savePos] = 0;
         }

         ++savePos;
         if (objectiveCapture) {
            saveBuffer[savePos] = 1;
         } else {
            saveBuffer[savePos] = 0;
         }

         ++savePos;
         // 20 limits take 80 bytes, reaching offset 103.
         for(int index = 0; index < missionLimits.length; ++index) {
            writeInt(missionLimits[index], savePos);
            savePos += 4;
         }

         // Null writes a single 0 byte; otherwise a 1 and the point count follow, so 3 points take
         // bytes 103 and 104 and their 24 bytes end at 129.
         if (specialPoints == null) {
            saveBuffer[savePos] = 0;
         } else {
            saveBuffer[savePos] = 1;
            ++savePos;
            saveBuffer[savePos] = (byte)specialPoints.length;
         }

         ++savePos;
         if (specialPoints != null) {
            for(int point = 0; point < specialPoints.length; ++point) {
               for(int part = 0; part < specialPoints[0].length; ++part) {
                  writeInt(specialPoints[point][part], savePos);
                  savePos += 4;
               }
            }
         }

         // Every field of every unit row is stored, using the length of row 0 for all rows.
         for(int unit = 0; unit < SystemUtil.units.length; ++unit) {
            for(int field = 0; field < SystemUtil.units[0].length; ++field) {
               writeInt(SystemUtil.units[unit][field], savePos);
               savePos += 4;
            }
         }

         // Coordinates fit in one byte because the map is 64 by 64, so the -1 terminator cannot
         // clash with a real cell.
         for(int row = 0; row < terrainMap.length; ++row) {
            for(int col = 0; col < terrainMap[0].length; ++col) {
               if (terrainMap[row][col] == 6) {
                  saveBuffer[savePos] = (byte)col;
                  ++savePos;
                  saveBuffer[savePos] = (byte)row;
                  ++savePos;
               }
            }
         }

         saveBuffer[savePos] = -1;
         ++savePos;
         saveBuffer[savePos] = -1;
         ++savePos;
         // Door count is implicit; the -1 pair ends the list.
         for(int door = 0; door < SystemUtil.openedDoorCount; ++door) {
            saveBuffer[savePos] = (byte)SystemUtil.openedDoors[door][0];
            ++savePos;
            saveBuffer[savePos] = (byte)SystemUtil.openedDoors[door][1];
            ++savePos;
         }

         saveBuffer[savePos] = -1;
         ++savePos;
         saveBuffer[savePos] = -1;
         ++savePos;
         // Effect cells are written with no count, so the reader relies on effectCells having the
         // same length.
         for(int cell = 0; cell < SystemUtil.effectCells.length; ++cell) {
            saveBuffer[savePos] = (byte)SystemUtil.effectCells[cell][0];
            ++savePos;
            saveBuffer[savePos] = (byte)SystemUtil.effectCells[cell][1];
            ++savePos;
            saveBuffer[savePos] = (byte)SystemUtil.effectCells[cell][2];
            ++savePos;
         }
      } catch (Exception ignored) {
      }
   }

   public static final void saveGame() {
      try {
         // Records the current player configuration so the select screen and startMission can
         // match the save.
         if (playerBEnabled) {
            sideFlag = true;
            defaultSide = false;
         } else if (playerAEnabled) {
            sideFlag = false;
            defaultSide = false;
         } else {
            defaultSide = true;
         }

         // Opens the store, creating it if needed; an empty store gets a new record, otherwise
         // record 1 is replaced, and any failure is dropped.
         saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", true);
         if (saveStore.getNumRecords() == 0) {
            saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
         } else {
            saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
         }
         saveStore.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   public static final void loadFromRecordStore() {
      try {
         // Opening without create throws when there is no store, and the catch ends the load.
         saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", false);
         if (saveStore.getNumRecords() == 0) {
            saveStore.closeRecordStore();
            return;
         }

         // Copies record 1 into saveBuffer and closes the store before decoding.
         saveStore.getRecord(1, saveBuffer, 0);
         saveStore.closeRecordStore();
         savePos = 0;
         // Fields are decoded in the order saveStateToBuffer wrote them.
         isOpeningTurn = saveBuffer[savePos] == 1;
         ++savePos;
         turnSide = readInt(savePos);
         savePos += 4;
         turnNumber = readInt(savePos);
         savePos += 4;
         killCount = readInt(savePos);
         savePos += 4;
         moveCount = readInt(savePos);
         savePos += 4;
         reinforceCount = readInt(savePos);
         savePos += 4;
         hasObjective = saveBuffer[savePos] == 1;
         ++savePos;
         objectiveCapture = saveBuffer[savePos] == 1;
         ++savePos;
         for(int index = 0; index < missionLimits.length; ++index) {
            missionLimits[index] = readInt(savePos);
            savePos += 4;
         }

         // A flag of 1 is followed by the point count and two ints per point.
         if (saveBuffer[savePos] == 1) {
            ++savePos;
            byte pointCount = saveBuffer[savePos];
            ++savePos;
            specialPoints = new int[pointCount][2];
            for(int point = 0; point < pointCount; ++point) {
               for(int part = 0; part < 2; ++part) {
                  specialPoints[point][part] = readInt(savePos);
                  savePos += 4;
               }
            }
         } else {
            // Skips the 0 flag byte.
            ++savePos;
         }

         for(int unit = 0; unit < SystemUtil.units.length; ++unit) {
            for(int field = 0; field < SystemUtil.units[0].length; ++field) {
               SystemUtil.units[unit][field] = readInt(savePos);
               savePos += 4;
            }
         }

         cellX = saveBuffer[savePos];
         ++savePos;
         cellY = saveBuffer[savePos];
         ++savePos;
         // Each stored pair sets terrain 6 and picks tile 6 or 8 from the left neighbour, as
         // buildTileMap does.
         while(cellX != -1) {
            terrainMap[cellY][cellX] = 6;
            if (terrainMap[cellY][cellX - 1] == 0) {
               TiledBackground.tileMap[cellX][cellY] = 6;
            } else {
               TiledBackground.tileMap[cellX][cellY] = 8;
            }

            cellX = saveBuffer[savePos];
            ++savePos;
            cellY = saveBuffer[savePos];
            ++savePos;
         }

         cellX = saveBuffer[savePos];
         ++savePos;
         cellY = saveBuffer[savePos];
         ++savePos;
         // The door list is rebuilt from the save; each door cell becomes terrain 1 with tile 9.
         SystemUtil.openedDoorCount = 0;
         while(cellX != -1) {
            SystemUtil.openedDoors[SystemUtil.openedDoorCount][0] = cellX;
            SystemUtil.openedDoors[SystemUtil.openedDoorCount][1] = cellY;
            ++SystemUtil.openedDoorCount;
            terrainMap[cellY][cellX] = 1;
            TiledBackground.tileMap[cellX][cellY] = 9;
            cellX = saveBuffer[savePos];
            ++savePos;
            cellY = saveBuffer[savePos];
            ++savePos;
         }

         // Reads one byte triple per effect cell, matching the count saveStateToBuffer wrote.
         for(int cell = 0; cell < SystemUtil.effectCells.length; ++cell) {
            SystemUtil.effectCells[cell][0] = saveBuffer[savePos];
            ++savePos;
            SystemUtil.effectCells[cell][1] = saveBuffer[savePos];
            ++savePos;
            SystemUtil.effectCells[cell][2] = saveBuffer[savePos];
            ++savePos;
         }
      } catch (Exception ignored) {
      }
   }

   // little-endian
   private static void writeInt(int value, int offset) {
      // e.g. 300 is stored as 44, 1, 0, 0, and -1 as four bytes of 0xFF.
      byteValue = (byte)(value & 0xff);
      saveBuffer[offset] = byteValue;
      byteValue = (byte)(value >> 8 & 0xff);
      saveBuffer[offset + 1] = byteValue;
      byteValue = (byte)(value >> 16 & 0xff);
      saveBuffer[offset + 2] = byteValue;
      byteValue = (byte)(value >> 24 & 0xff);
      saveBuffer[offset + 3] = byteValue;
   }

   /**
    * Java bytes are signed, so each negative byte is lifted by 256 before shifting; byte3 << 24
    * restores the sign, e.g. four 0xFF bytes give 16777215 + (255 << 24) = -1. An offset past the
    * buffer returns 0.
    */
   private static int readInt(int offset) {
      try {
         byte0 = saveBuffer[offset];
         byte1 = saveBuffer[offset + 1];
         byte2 = saveBuffer[offset + 2];
         byte3 = saveBuffer[offset + 3];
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

         return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
      } catch (Exception ignored) {
         return 0;
      }
   }

   // places the map's units, starting each chain at a kind-2 cell and following orthogonal neighbours
   private static void placeUnitCells() {
      // Clears the placed mark on every recorded cell before the passes.
      for(int cell = 0; cell < unitCellCount; ++cell) {
         unitCells[cell][3] = 0;
      }

      // Each pass places the first unplaced kind-2 cell (terrain value 4), then repeatedly places
      // the first unplaced cell next to the last one placed, so each chain is placed in order from
      // that end; passes repeat until no kind-2 cell is left.
      boolean found = true;
      while(found) {
         int lastX = -1;
         int lastY = -1;
         found = false;
         int cell = 0;
         while(cell < unitCellCount) {
            if (unitCells[cell][3] != 0 || unitCells[cell][0] != 2) {
               ++cell;
               continue;
            }

            found = true;
            unitCells[cell][3] = 1;
            lastX = unitCells[cell][1];
            lastY = unitCells[cell][2];
            // The cell's kind is passed to placeUnit as its parameter array.
            SystemUtil.placeUnit(1, unitCells[cell][1], unitCells[cell][2], -2, new int[]{unitCells[cell][0]});
            break;
         }

         if (found) {
            boolean chained = true;
            while(chained) {
               chained = false;
               for(int next = 0; next < unitCellCount; ++next) {
                  // Adjacent means one step along x or y, e.g. from (5, 7) the cells (4, 7) and
                  // (5, 8) qualify but (6, 8) does not.
                  if (unitCells[next][3] == 0 && (Math.abs(unitCells[next][1] - lastX) == 1 && unitCells[next][2] == lastY || Math.abs(unitCells[next][2] - lastY) == 1 && unitCells[next][1] == lastX)) {
                     chained = true;
                     unitCells[next][3] = 1;
                     lastX = unitCells[next][1];
                     lastY = unitCells[next][2];
                     SystemUtil.placeUnit(1, unitCells[next][1], unitCells[next][2], -2, new int[]{unitCells[next][0]});
                     break;
                  }
               }
            }
         }
      }

      // Cells no chain reached are placed afterwards in the order they were read.
      for(int cell = 0; cell < unitCellCount; ++cell) {
         if (unitCells[cell][3] == 0) {
            SystemUtil.placeUnit(1, unitCells[cell][1], unitCells[cell][2], -2, new int[]{unitCells[cell][0]});
         }
      }
   }
}
