/*
 * Runs the turn-based campaign: a mission-select grid over per-side progress tables, and loading a
 * mission resource into the 64x64 terrain map and the transposed tile map. It also runs the
 * tactical turn loop (cursor, action menus, automatic play, arrival placement), the end-of-turn
 * victory check with result texts, and a mission snapshot kept in a byte buffer and a record
 * store. All state is static and shared with Engine, GameAssets, Gameplay and GameSetup.
 * updateMissionSelect/drawMissionSelect and updateGame/drawGame run per frame in pairs.
 * startMission loads, places units, runs startTurn(true) and restores a matching save; each
 * startTurn refreshes the buffer that storeProgress writes.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class CreditsText {
   /**
    * Grid cell of the stored game, -1 before one is known; compared with
    * currentMission/currentStage to mark and restore the save.
    */
   public static int savedMission = -1;
   public static int savedStage = -1;
   /**
    * These two flags record the side setup a save belongs to, as storeProgress sets them. Neither
    * side selected gives gameCompleted true; only firstSideSelected gives both false;
    * secondSideSelected gives extrasUnlocked true and gameCompleted false. The save-match test in
    * drawMissionSelect and startMission needs exactly one side or none, so a save made with both
    * sides selected never matches.
    */
   public static boolean gameCompleted = false;
   public static boolean extrasUnlocked = false;
   /**
    * Cleared by startMission once the save has been restored into the running mission.
    */
   public static boolean hasSavedGame = false;
   /**
    * Mission-select sub-screen: 0 the grid, 1 a row's scrolling section text, 2 the first-person
    * mode list.
    */
   public static int screenState;
   /**
    * While true, updateGame only turns Gameplay.viewAngle and drawGame renders the first-person
    * view at the cursor tile; back clears it.
    */
   public static boolean isScrolling = false;
   /**
    * Grid cursor row and column; they also name the stage file and index the text tables.
    */
   public static int currentMission = 0;
   public static int currentStage = 0;
   /**
    * The status table the current side setup uses. It is drawn, navigated and, on a tutorial pass,
    * written by showDialog.
    */
   public static byte[][] currentGrid;
   /**
    * Stage status per row, with column 0 as the row's header cell. Values 0 and 3 cannot be
    * chosen, 1 and 4 can, and 2 marks a won stage. The star-key unlock and unlockNextMissions turn
    * 0 into 1 and 3 into 4. progressFlags serves when secondSideSelected or when neither side is;
    * progressScores serves when only firstSideSelected.
    */
   public static byte[][]
      progressFlags
      = {
         {4, 1, 1, 1},
         {4, 1, 1, 1, 0, 0, 0},
         {3, 0, 0, 0, 0, 0, 0}
      },
      progressScores
      = {
         {4, 1, 1},
         {4, 1, 1, 1, 0, 0, 0},
         {3, 0, 0, 0, 0, 0, 0}
      };
   /**
    * progressRecords or progressExtras, picked together with currentGrid; its bits draw the badges
    * in game type 1.
    */
   public static byte[][] activeFlags;
   /**
    * Badge bits per stage, ORed in by showDialog after a first-person win: selectedMode 0 sets 2,
    * 1 sets 1, 2 sets 4. progressRecords takes wins while Gameplay.playingSecondSide,
    * progressExtras the rest.
    */
   public static byte[][]
      progressRecords
      = {
         {0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0}
      },
      progressExtras
      = {
         {0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0},
         {0, 0, 0, 0, 0, 0, 0}
      };
   /**
    * Slot whose text is loaded, so the text area is rebuilt only when selectedSlot changes.
    */
   public static int lastSelected;
   /**
    * Gameplay.selectedMode for each slot of the mode list: slot 0 gives 2, slot 1 gives 1.
    */
   public static final int[] modeValues = {
         2, 1
      };
   public static int selectedSlot;
   /**
    * Slots offered: 2 while Gameplay.playingSecondSide, else 1.
    */
   public static int slotCount;
   /**
    * Text tables read by the drawing and result code; this class never assigns them.
    */
   public static String[] firstPersonModeNames;
   public static String[][] firstPersonModeTexts;
   public static String endTurnPrompt;
   public static String reinforcementsLabel;
   public static String turnLabel;
   public static String killsLabel;
   public static String escapedLabel;
   public static String[][] eventMessages;
   public static String[][] sectionLines;
   public static String[] campaignNames;
   public static String[][] missionNames;
   public static String[] trainingPassedText;
   public static String[] trainingFailedText;
   public static String[] marinesWinText;
   public static String[] genestealersWinText;
   public static String[] marineVictoryText;
   public static String[] marineDefeatText;
   public static String[] genestealerVictoryText;
   public static String[] genestealerDefeatText;
   /**
    * Star presses on the grid; the count survives leaving the screen and resets to 0 on the tenth
    * press.
    */
   private static int popupCounter = 0;
   /**
    * First grid row that is shown and reachable; 0 only for game type 0 with exactly one side
    * selected.
    */
   private static int minRow;
   private static int gridRow;
   private static int gridCol;
   /**
    * Pulse of the grid cursor's green: the shade falls from 255 to 99, then climbs back to 255,
    * one step per drawn frame.
    */
   private static boolean popupFadingIn = false;
   private static int popupShade = 255;
   /**
    * Counts 1 to 21 and then wraps; markers are drawn only while it is above 10.
    */
   public static int blinkTimer = 0;
   /**
    * Tiles that must each have some unit standing on them for side 0 to win. buildTileMap resets
    * the count and adds at most one.
    */
   public static int[][] extraPositions = new int[4][2];
   public static int extraCount;
   /**
    * Point pairs read from the mission file, null when that section is empty. Side 0 wins only
    * when every entry's first value is 0; entries whose first value is -1 are not drawn.
    */
   public static int[][] specialPoints;
   /**
    * Tiles whose terrain byte was 10, at most four; unused entries hold -1.
    */
   public static int[][] markerPoints = new int[4][2];
   public static int markerCount;
   /**
    * Set by buildTileMap for two scripted stages. objectiveTimed makes side 1's check depend only
    * on whether the objective remains; objectiveCapture does the same for side 0.
    */
   public static boolean objectiveTimed;
   public static boolean objectiveCapture;
   public static boolean hasObjective;
   public static int objectiveX;
   public static int objectiveY;
   /**
    * Twenty values from the mission file. Indices read here: 0 the kind-1 unit count side 1 must
    * hold below, 1 the move target, 2 the kill target, 3 the reinforce target, 4 the turn limit, 6
    * arrivals per side-1 turn, 8 the starting side.
    */
   public static int[] missionLimits = new int[20];
   /**
    * Set by checkVictory and read by showDialog: true selects the texts and progress marking of a
    * side-0 win, false those of a side-1 win.
    */
   public static boolean pendingFailure;
   /**
    * Counters compared with missionLimits 2, 1 and 3; reset for each mission and kept in the turn
    * snapshot.
    */
   public static int killCount;
   public static int moveCount;
   public static int reinforceCount;
   /**
    * Turn-intro texts indexed [mission][stage - 1]: secondary for side 1, primary for side 0.
    */
   public static String[][][] primaryTexts;
   public static String[][][] secondaryTexts;
   public static String[][] orderLabels;
   /**
    * Side whose turn it is, 0 or 1.
    */
   public static int turnSide;
   /**
    * Side that opens each round, taken from missionLimits[8]; a turn ending for the other side
    * completes a round.
    */
   public static int initialSide;
   /**
    * Counted rounds; the opening placement turn does not advance it.
    */
   public static int turnNumber;
   public static boolean isTutorial;
   public static boolean tutorialPassed;
   /**
    * updateGame plays side 0 automatically when firstSideSelected, and side 1 when
    * secondSideSelected. With neither set both sides take key input; with both set no turn waits
    * for a key.
    */
   public static boolean firstSideSelected;
   public static boolean secondSideSelected;
   /**
    * Unit the automatic side is working with, and whether it stays chosen across frames.
    */
   public static int selectedUnitIndex;
   public static boolean unitSelectedFlag;
   /**
    * Tactical input state: 0 automatic play, 1 turn intro, 2 free cursor, 3 unit chosen, 4 action
    * menu, 5 end-turn prompt, 8 result text.
    */
   private static int inputState;
   /**
    * Sub-mode of the cursor state: 0 choose a unit, 1 aim for targetUnit, 2 place arrivals on
    * entry tiles.
    */
   public static int actionMode;
   /**
    * Terrain is indexed [row][col] while ScrollingBackground.tileMap is indexed [col][row]; every
    * write to both swaps the indices.
    */
   public static int[][] terrainMap = new int[64][64];
   /**
    * Three-byte records from the mission file's last section, at most 50.
    */
   public static int[][] triggerData = new int[50][3];
   /**
    * Entry tiles: terrain code 5 from the file, plus two added by a scripted turn. Placement picks
    * among the first spawnCount entries.
    */
   public static int[][] spawnPoints = new int[30][2];
   public static int spawnCount;
   public static int spawnIndex;
   /**
    * Arrivals still owed in the current side-1 turn.
    */
   public static int remainingUnits;
   /**
    * Result of Engine.resolveAttack: -2 shows popup 0, and the attacker's own index ends its
    * aiming.
    */
   private static int resolveAttackResult;
   /**
    * Action menu pages. Each entry is an option id used as the icon frame, the label index into
    * orderLabels and the case in updateGame's menu switch. Pages 0 and 4 open from the cursor for
    * sides 0 and 1, page 5 from placement, pages 1 to 3 are side-0 unit pages, and pages 6 and 7
    * are side-1 unit pages.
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
    * menuPage is the page on screen and requestedMenu the one asked for. drawGame swaps them only
    * once the menu has slid fully below the screen, and menu keys act only while the two match.
    */
   public static int menuPage;
   public static int requestedMenu;
   public static int menuCursor;
   /**
    * Left edge and top of the menu column; 208 places it just below the 208-pixel screen.
    */
   public static int menuX = 0;
   public static int menuOffsetY = 208;
   /**
    * Popup message index into eventMessages (-1 for none) and its grey level, which drawPopup
    * lowers by 8 per frame.
    */
   private static int popupIndex = -1;
   private static int popupAlpha = 0;
   /**
    * Tile under the screen centre, derived from the scroll position.
    */
   public static int cursorTileX;
   public static int cursorTileY;
   /**
    * Unit whose menu or info is shown, -1 for none.
    */
   public static int focusIndex;
   public static int targetUnit;
   /**
    * Crosshair hints cleared after each drawn cursor frame, so they must be set again every frame
    * to show.
    */
   public static boolean highlightSideA = false;
   public static boolean highlightSideB = false;
   /**
    * Set during update when the cursor tile is a valid target or entry tile; drawn as crosshair
    * sequence 2 and then cleared.
    */
   public static boolean attackPending = false;
   /**
    * How an aimed action is checked: ranged or close, a move-style special, and the isCancelable
    * value passed to Engine.canMoveTo.
    */
   public static boolean isRangedAction;
   public static boolean isSpecialAction;
   public static boolean isCancelable;
   /**
    * Overview map is open; updateGame then only waits for back.
    */
   public static boolean isDialogOpen;
   /**
    * Opening the map clears mapReady, and the next frame sets it again, so the map is painted from
    * the frame after that. mapDrawn keeps it from being painted a second time.
    */
   public static boolean mapReady;
   public static boolean mapDrawn;
   /**
    * Overview map size in tiles, the cell being drawn, and the pixels per tile.
    */
   public static int mapWidth;
   public static int mapHeight;
   public static int mapCellX;
   public static int mapCellY;
   public static int mapUnit;
   public static int mapScale;
   private static int hoveredUnit;
   /**
    * True during the placement turn inserted for side 1 before the first round; its end does not
    * count a round.
    */
   private static boolean isOpeningTurn;
   /**
    * Per-frame scroll speeds; index 7 means standing still. Holding a direction moves one index
    * further each frame, so left from rest gives -4, -5, -6 and on to -10. Reversing jumps to the
    * first step the other way; with no key the index drifts back toward 7 one step per frame.
    */
   public static int[] cursorSteps = {
         -10, -9, -8, -7, -6, -5, -4, 0, 4, 5, 6, 7, 8, 9, 10
      };
   /**
    * Indices into cursorSteps for x and y, reset to rest at each turn start.
    */
   public static int cursorOffsetX = 7;
   public static int cursorOffsetY = 7;
   /**
    * Frames in a row in which the automatic side failed to act. Past 30 its turn ends, though side
    * 0 first arms its reserve once.
    */
   public static int idleCounter = 0;
   public static int drawX;
   public static int drawY;
   /**
    * Bounds of the nonzero terrain. The maxima carry 5 extra tiles added after the scan and are
    * used to clamp scrolling.
    */
   private static int mapMaxX;
   private static int mapMaxY;
   private static int mapMinX;
   private static int mapMinY;
   /**
    * Floor decoration: after every 10 plain floor tiles, the next one gets wallTile, which cycles
    * 13 to 16 across the whole map scan.
    */
   private static int wallRun;
   private static int wallRunLimit;
   private static int wallTileFirst;
   private static int wallTileLast;
   private static int wallTile;
   /**
    * Open only inside loadMission; closed once all sections are read.
    */
   public static InputStream missionStream;
   public static DataInputStream missionData;
   /**
    * Scratch values for loading, reused across calls.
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
    * Snapshot of the running mission, written at each turn start and read back by
    * loadFromRecordStore; the layout is described at saveStateToBuffer.
    */
   private static byte[] saveBuffer = new byte[6144];
   /**
    * Write and read cursor into saveBuffer.
    */
   private static int savePos;
   private static byte cellX;
   private static byte cellY;
   private static RecordStore saveStore;
   private static byte byteValue;
   private static int byte0;
   private static int byte1;
   private static int byte2;
   private static int byte3;
   /**
    * Units found in the terrain as [kind, col, row, placed], with room for 10.
    */
   private static int[][] unitCells = new int[10][4];
   private static int unitCellCount = 0;

   /**
    * Sets up the grid for the current side setup. It picks the status and badge tables, aligns the
    * save flags when there is no save, chooses the first reachable row, and moves the cursor to
    * the saved cell or off row 0. Call it before the first updateMissionSelect.
    */
   public static final void prepareMissionSelect() {
      screenState = 0;
      if (secondSideSelected) {
         currentGrid = progressFlags;
         activeFlags = progressRecords;
         // Without a save the flags are set as storeProgress would set them for this setup; with a
         // save they keep naming the saved setup.
         if (!hasSavedGame) {
            extrasUnlocked = true;
            gameCompleted = false;
         }
      } else if (firstSideSelected) {
         currentGrid = progressScores;
         activeFlags = progressExtras;
         if (!hasSavedGame) {
            extrasUnlocked = false;
            gameCompleted = false;
         }
      } else {
         currentGrid = progressFlags;
         activeFlags = progressRecords;
         if (!hasSavedGame) {
            gameCompleted = true;
         }
      }

      // Row 0 is reachable only for game type 0 with exactly one side selected; otherwise it is
      // hidden and the cursor is pushed down to row 1.
      if (GameSetup.gameType == 0 && (!firstSideSelected || !secondSideSelected) && (firstSideSelected || secondSideSelected)) {
         minRow = 0;
      } else {
         minRow = 1;
         if (currentMission < minRow) {
            currentMission = minRow;
         }
      }

      // Game type 0 with a save opens the grid on the saved cell.
      if (GameSetup.gameType == 0 && hasSavedGame) {
         currentMission = savedMission;
         currentStage = savedStage;
      }

      // With neither side selected the cursor is not left on row 0; it moves to row 1's header.
      if (!firstSideSelected && !secondSideSelected && currentMission == 0) {
         currentMission = 1;
         currentStage = 0;
      }
   }

   /**
    * Handles one frame of grid input for the current screenState. Each key flag is cleared when
    * used, so one press moves one cell. Fire on a selectable cell opens the row text (stage 0),
    * the mode list (game type 1), or starts the game screen directly.
    */
   public static final void updateMissionSelect() {
      switch(screenState) {
         case 0:
            if (GameAssets.keyStar) {
               GameAssets.keyStar = false;
               // ten presses unlock every mission
               if (++popupCounter > 9) {
                  // The unlock also covers the other grid; won cells holding 2 are left as they
                  // are.
                  popupCounter = 0;

                  int row;
                  int col;
                  for(row = 0; row < progressFlags.length; ++row) {
                     for(col = 0; col < progressFlags[row].length; ++col) {
                        if (progressFlags[row][col] == 3) {
                           progressFlags[row][col] = 4;
                        }

                        if (progressFlags[row][col] == 0) {
                           progressFlags[row][col] = 1;
                        }
                     }
                  }

                  for(row = 0; row < progressScores.length; ++row) {
                     for(col = 0; col < progressScores[row].length; ++col) {
                        if (progressScores[row][col] == 3) {
                           progressScores[row][col] = 4;
                        }

                        if (progressScores[row][col] == 0) {
                           progressScores[row][col] = 1;
                        }
                     }
                  }
               }
            }

            // Back returns to the menu: screen 6 for game type 1, screen 0 with its saved cursor
            // when no side is selected, screen 5 otherwise. Game.state 2 switches to the menu.
            if (GameAssets.consumeBackKey()) {
               GameMenu.cursor = 1;
               if (GameSetup.gameType == 1) {
                  GameMenu.screenId = 6;
               } else if (!firstSideSelected && !secondSideSelected) {
                  GameMenu.screenId = 0;
                  GameMenu.cursor = GameMenu.savedCursor;
               } else {
                  GameMenu.screenId = 5;
               }

               Game.state = 2;
            } else if (!GameAssets.keyFire && !GameAssets.consumeSelectKey()) {
               if (GameAssets.keyUp) {
                  GameAssets.keyUp = false;
                  if (currentMission > minRow) {
                     --currentMission;
                  }
               } else if (GameAssets.keyDown) {
                  GameAssets.keyDown = false;
                  // Down stops at the last row of the current grid; up stops at minRow.
                  if (currentMission < currentGrid.length - 1) {
                     ++currentMission;
                  }
               } else if (GameAssets.keyLeft) {
                  GameAssets.keyLeft = false;
                  if (currentStage > 0) {
                     --currentStage;
                  }
               } else if (GameAssets.keyRight) {
                  GameAssets.keyRight = false;
                  if (currentStage < currentGrid[currentMission].length - 1) {
                     ++currentStage;
                  }
               }

               // Rows differ in length, so moving between them can leave the stage past the row's
               // end. For example, stage 5 moved onto a three-entry row becomes stage 2.
               if (currentStage >= currentGrid[currentMission].length) {
                  currentStage = currentGrid[currentMission].length - 1;
                  return;
               }
            } else {
               GameAssets.keyFire = false;
               // Cells holding 0 or 3 ignore fire.
               if (currentGrid[currentMission][currentStage] != 0 && currentGrid[currentMission][currentStage] != 3) {
                  if (currentStage == 0) {
                     screenState = 1;
                     GameAssets.textLines = sectionLines[currentMission];
                     GameAssets.setScrollingTextArea(null, true, 0, 192);
                  } else if (GameSetup.gameType == 1) {
                     lastSelected = 0;
                     selectedSlot = 0;
                     GameAssets.textLines = firstPersonModeTexts[selectedSlot];
                     GameAssets.setScrollingTextArea(null, true, 80, 192);
                     // A second slot is offered only while Gameplay.playingSecondSide.
                     if (Gameplay.playingSecondSide) {
                        slotCount = 2;
                     } else {
                        slotCount = 1;
                     }

                     screenState = 2;
                  } else {
                     GameAssets.screenManager.setScreen(GameSetup.gameType);
                  }
               }
            }
            break;
         case 1:
            // The section text closes only with back.
            if (GameAssets.consumeBackKey()) {
               screenState = 0;
               return;
            }
            break;
         case 2:
            if (!GameAssets.keyFire && !GameAssets.consumeSelectKey()) {
               if (GameAssets.consumeBackKey()) {
                  screenState = 0;
               }
            } else {
               GameAssets.keyFire = false;
               // The time limit grows with mission and stage, more steeply at higher difficulty.
               // Difficulty 1, mission 2, stage 3 gives 8000*2 + 3*1500 = 20500. Other difficulty
               // values leave the previous limit in place.
               switch(GameSetup.difficulty) {
                  case 0:
                     Gameplay.timeLimit = 7000 * currentMission + currentStage * 1000;
                     break;
                  case 1:
                     Gameplay.timeLimit = 8000 * currentMission + currentStage * 1500;
                     break;
                  case 2:
                     Gameplay.timeLimit = 9000 * currentMission + currentStage * 2000;
               }

               // screenState goes back to 0 first so that returning shows the grid; then the
               // slot's mode is handed over.
               screenState = 0;
               Gameplay.selectedMode = modeValues[selectedSlot];
               GameAssets.screenManager.setScreen(GameSetup.gameType);
            }

            // Slot keys are read even in the frame in which fire was handled. Both ends clamp, so
            // with one slot the cursor stays at 0.
            if (GameAssets.keyUp) {
               GameAssets.keyUp = false;
               --selectedSlot;
               if (selectedSlot < 0) {
                  selectedSlot = 0;
               }
            }

            if (GameAssets.keyDown) {
               GameAssets.keyDown = false;
               ++selectedSlot;
               if (selectedSlot >= slotCount) {
                  selectedSlot = slotCount - 1;
               }
            }

            // The mode text is rebuilt only when the slot changes.
            if (lastSelected != selectedSlot) {
               GameAssets.textLines = firstPersonModeTexts[selectedSlot];
               GameAssets.setScrollingTextArea(null, true, 80, 192);
               lastSelected = selectedSlot;
            }
            break;
      }

   }

   /**
    * Paints the 208x208 grid screen over the centred splash image. Cells sit at x = 33 + stage*21,
    * y = 57 + mission*26 with 16-pixel icons; mission 1, stage 2 is at (75, 83). The cursor is a
    * pulsing box with lines running out to the screen edges.
    */
   public static final void drawMissionSelect(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
      if (GameAssets.splashImage != null) {
         graphics.drawImage(GameAssets.splashImage, 208 - GameAssets.splashImage.getWidth() >> 1, 208 - GameAssets.splashImage.getHeight() >> 1, 20);
      }

      switch(screenState) {
         case 0:
            // This frame is drawn with the current shade; the change below applies from the next
            // frame.
            graphics.setColor(50, popupShade, 50);
            if (popupFadingIn) {
               if (++popupShade > 254) {
                  popupFadingIn = false;
               }
            } else if (--popupShade < 100) {
               popupFadingIn = true;
            }

            // The box starts 2 pixels outside the icon, and the four lines stop at its edges.
            graphics.drawRect(33 + currentStage * 21 - 2, 57 + currentMission * 26 - 2, 19, 19);
            graphics.drawLine(33 + currentStage * 21 + 8, 0, 33 + currentStage * 21 + 8, 57 + currentMission * 26 - 2);
            graphics.drawLine(33 + currentStage * 21 + 8, 57 + currentMission * 26 + 16 + 2, 33 + currentStage * 21 + 8, 208);
            graphics.drawLine(0, 57 + currentMission * 26 + 8, 33 + currentStage * 21 - 2, 57 + currentMission * 26 + 8);
            graphics.drawLine(33 + currentStage * 21 + 2 + 16, 57 + currentMission * 26 + 8, 208, 57 + currentMission * 26 + 8);

            // Drawing starts at minRow, so a hidden row 0 is not painted.
            for(gridRow = minRow; gridRow < currentGrid.length; ++gridRow) {
               for(gridCol = 0; gridCol < currentGrid[gridRow].length; ++gridCol) {
                  // Icon frame by status: 3 gives 1 and 4 gives 0. 0 gives 5 with
                  // firstSideSelected, else 3. 1 or 2 give 4 with firstSideSelected, else 2.
                  if (currentGrid[gridRow][gridCol] == 3) {
                     GameAssets.campaignIcons.setFrame(1);
                  } else if (currentGrid[gridRow][gridCol] == 4) {
                     GameAssets.campaignIcons.setFrame(0);
                  } else if (currentGrid[gridRow][gridCol] == 0) {
                     if (firstSideSelected) {
                        GameAssets.campaignIcons.setFrame(5);
                     } else {
                        GameAssets.campaignIcons.setFrame(3);
                     }
                  } else if (firstSideSelected) {
                     GameAssets.campaignIcons.setFrame(4);
                  } else {
                     GameAssets.campaignIcons.setFrame(2);
                  }

                  // A white square goes behind the saved cell outside game type 1, and only when
                  // the save's side setup matches the current one (the same test as in
                  // startMission).
                  if (GameSetup.gameType != 1 && hasSavedGame && savedMission == gridRow && savedStage == gridCol && (gameCompleted && !secondSideSelected && !firstSideSelected || !gameCompleted && secondSideSelected ^ firstSideSelected && (secondSideSelected && extrasUnlocked || firstSideSelected && !extrasUnlocked))) {
                     graphics.setColor(16777215);
                     graphics.fillRect(33 + gridCol * 21 - 1, 57 + gridRow * 26 - 1, 18, 18);
                  }

                  GameAssets.campaignIcons.paint(graphics, 33 + gridCol * 21, 57 + gridRow * 26);
                  // Game type 1 shows one badge per set bit on reachable stage cells: bit 1
                  // top-left, bit 2 top-right, bit 4 bottom-left. Other game types badge won cells
                  // unless gameCompleted.
                  if (GameSetup.gameType == 1) {
                     if (currentGrid[gridRow][gridCol] != 0 && gridCol > 0) {
                        if ((activeFlags[gridRow][gridCol] & 1) > 0) {
                           GameAssets.campaignExtras.setFrame(2);
                           GameAssets.campaignExtras.paint(graphics, 33 + gridCol * 21 - 2, 57 + gridRow * 26 - 2);
                        }

                        if ((activeFlags[gridRow][gridCol] & 2) > 0) {
                           GameAssets.campaignExtras.setFrame(0);
                           GameAssets.campaignExtras.paint(graphics, 33 + gridCol * 21 + 16 - 6, 57 + gridRow * 26 - 2);
                        }

                        if ((activeFlags[gridRow][gridCol] & 4) > 0) {
                           GameAssets.campaignExtras.setFrame(1);
                           GameAssets.campaignExtras.paint(graphics, 33 + gridCol * 21 - 2, 57 + gridRow * 26 + 16 - 6);
                        }
                     }
                  } else if (!gameCompleted && currentGrid[gridRow][gridCol] == 2) {
                     GameAssets.campaignExtras.setFrame(2);
                     GameAssets.campaignExtras.paint(graphics, 33 + gridCol * 21 - 2, 57 + gridRow * 26 - 2);
                  }
               }
            }

            // Campaign and stage names appear only for selectable cells.
            if (currentGrid[currentMission][currentStage] != 0 && currentGrid[currentMission][currentStage] != 3) {
               GameAssets.drawOutlinedString(graphics, campaignNames[currentMission], null, 104, 24, 33, 16777215, 0);
               GameAssets.drawOutlinedString(graphics, missionNames[currentMission][currentStage], null, 104, 26, 17, 16777215, 0);
            }

            if (currentGrid[currentMission][currentStage] != 0 && currentGrid[currentMission][currentStage] != 3) {
               // Second soft-key label: 2 on a header cell, 10 on the matching saved cell, 8 on
               // other stages, and none on cells that cannot be chosen.
               if (currentStage == 0) {
                  GameAssets.drawSoftKeyLabels(graphics, 1, 2);
               } else if (GameSetup.gameType != 1 && hasSavedGame && savedMission == currentMission && savedStage == currentStage && (gameCompleted && !secondSideSelected && !firstSideSelected || !gameCompleted && secondSideSelected ^ firstSideSelected && (secondSideSelected && extrasUnlocked || firstSideSelected && !extrasUnlocked))) {
                  GameAssets.drawSoftKeyLabels(graphics, 1, 10);
               } else {
                  GameAssets.drawSoftKeyLabels(graphics, 1, 8);
               }
            } else {
               GameAssets.drawSoftKeyLabels(graphics, 1, -1);
            }
            break;
         case 1:
            GameAssets.drawScrollingText(graphics, false);
            GameAssets.drawSoftKeyLabels(graphics, 1, -1);
            break;
         case 2:
            // Mode names sit 24 pixels apart from y 16; the selected one uses brighter colours.
            for(int slot = 0; slot < slotCount; ++slot) {
               if (slot == selectedSlot) {
                  GameAssets.drawOutlinedString(graphics, firstPersonModeNames[slot], GameMenu.font, 104, 24 * slot + 16, 17, 16777215, 5592405);
               } else {
                  GameAssets.drawOutlinedString(graphics, firstPersonModeNames[slot], GameMenu.font, 104, 24 * slot + 16, 17, 10066329, 3355443);
               }
            }

            GameAssets.drawScrollingText(graphics, false);
            GameAssets.drawSoftKeyLabels(graphics, 1, 8);
      }

   }

   /**
    * Leaves menus for the free cursor with no action pending.
    */
   public static final void enterCursorMode() {
      inputState = 2;
      actionMode = 0;
   }

   /**
    * Only requests the page; drawGame slides the current page out before showing this one.
    */
   public static final void openMenu(int menu) {
      requestedMenu = menu;
      inputState = 4;
   }

   /**
    * Picks the unit's menu page. For menu 1: field 25 equal to 1 gives page 3, else field 14 equal
    * to 1 gives page 2, else page 1. For menu 6: a kind-3 unit gives page 7, else page 6. Any
    * other menu value changes nothing.
    */
   public static final void openUnitMenu(int menu, int unit) {
      switch(menu) {
         case 1:
            if (Engine.units[unit][25] == 1) {
               requestedMenu = 3;
               inputState = 4;
            } else if (Engine.units[unit][14] == 1) {
               requestedMenu = 2;
               inputState = 4;
            } else {
               requestedMenu = menu;
               inputState = 4;
            }
            break;
         case 6:
            if (Engine.units[unit][0] == 3) {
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
    * Restarts the fade at white, even if another popup is still showing.
    */
   public static final void showPopup(int index) {
      popupIndex = index;
      popupAlpha = 255;
   }

   /**
    * Draws the popup in a grey that drops by 8 on each call. From 255 it is drawn 32 times before
    * the level goes below 0 and the popup is cleared.
    */
   public static final void drawPopup(Graphics graphics) {
      if (popupIndex != -1 && popupAlpha > 0) {
         graphics.setColor(popupAlpha << 16 | popupAlpha << 8 | popupAlpha);
         GameAssets.drawLines(graphics, eventMessages[popupIndex], GameMenu.font, 104, 40, 17, popupAlpha << 16 | popupAlpha << 8 | popupAlpha, 0);
         popupAlpha -= 8;
         if (popupAlpha < 0) {
            popupAlpha = 0;
            popupIndex = -1;
         }
      }

   }

   /**
    * Starts the chosen stage: clears units, loads the stage file, sets the opening side and
    * counters, places initial arrivals and begins the first turn. Last, it restores a save that
    * matches this cell and side setup. Load errors are swallowed, so a missing file leaves
    * whatever loadMission managed to set.
    */
   public static final void startMission() {
      isDialogOpen = false;
      Gameplay.active = true;
      Engine.busy = false;

      try {
         Engine.resetUnits();
      } catch (Exception ignored) {
      }

      try {
         // Row 0 files carry a side suffix: stage 2 with secondSideSelected loads 0_2_TSM.shed.
         // Other rows use names such as 1_3.shed.
         if (currentMission == 0) {
            isTutorial = true;
            if (secondSideSelected) {
               loadMission(currentMission + "_" + currentStage + "_TSM.shed", terrainMap);
            } else {
               loadMission(currentMission + "_" + currentStage + "_GS.shed", terrainMap);
            }
         } else {
            isTutorial = false;
            loadMission(currentMission + "_" + currentStage + ".shed", terrainMap);
         }
      } catch (Exception ignored) {
      }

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
      remainingUnits = missionLimits[6];
      // Initial arrivals are placed here only when side 1 is automatic: up to 20 random tries on
      // free entry tiles, each with a type from randomInt(7). Units not placed stay counted in
      // remainingUnits.
      if (secondSideSelected) {
         int tries = 20;
         do {
            if (remainingUnits <= 0) {
               break;
            }

            int spawn = GameAssets.randomInt(spawnCount);
            if (Engine.isFree(spawnPoints[spawn][0], spawnPoints[spawn][1]) && Engine.placeUnit(3, spawnPoints[spawn][0], spawnPoints[spawn][1], -1, new int[]{GameAssets.randomInt(7)})) {
               --remainingUnits;
            }
         } while(--tries > 0);
      }

      Engine.resetBoard();
      // The first turn runs after the board reset; it sets the intro text and camera and takes the
      // first snapshot.
      startTurn(true);
      GameSetup.playMode = 0;
      // Restoring happens after startTurn(true), so the saved side, counters and units overwrite
      // the fresh ones; the intro text is then chosen again for the restored side.
      if (hasSavedGame && savedMission == currentMission && savedStage == currentStage && (gameCompleted && !secondSideSelected && !firstSideSelected || !gameCompleted && secondSideSelected ^ firstSideSelected && (secondSideSelected && extrasUnlocked || firstSideSelected && !extrasUnlocked))) {
         loadFromRecordStore();
         hasSavedGame = false;
         if (turnSide == 1) {
            GameAssets.textLines = secondaryTexts[currentMission][currentStage - 1];
         } else {
            GameAssets.textLines = primaryTexts[currentMission][currentStage - 1];
         }
      }

   }

   /**
    * Begins a turn. With firstTurn false it first closes the turn just played: it counts a round,
    * checks the ending side's victory, ends a tutorial, or flips the side. It then sets the intro
    * text, handles side-1 arrivals and the camera, resets the selection, and snapshots the state.
    */
   private static void startTurn(boolean firstTurn) {
      popupIndex = -1;
      menuOffsetY = 208;
      // For example, when side 0 opens: side 0 ending turn 1 counts nothing; side 1 ending it
      // makes turnNumber 2.
      if (turnSide != initialSide) {
         Engine.resetBoard();
         if (isOpeningTurn) {
            isOpeningTurn = false;
         } else {
            ++turnNumber;
         }
      }

      // checkVictory gets the side whose turn has just ended.
      if (!firstTurn) {
         if (checkVictory(turnSide)) {
            if (isTutorial) {
               tutorialPassed = true;
            }

            showDialog();
            return;
         }

         // Reached only when the check failed, so a tutorial not won in its first turn is failed.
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

      GameAssets.setScrollingTextArea(null, true, 40, 184);
      if (turnSide == 1) {
         GameAssets.textLines = secondaryTexts[currentMission][currentStage - 1];
         // Scripted changes at side 1's turn start. Mission 2 stage 6 on turn 4 gains entry tiles
         // at (34,18) and (34,24) and two arrivals a turn; mission 2 stage 3 stops arrivals from
         // turn 8.
         if (currentMission == 2 && currentStage == 6 && turnNumber == 4) {
            missionLimits[6] = 2;
            spawnPoints[spawnCount][0] = 34;
            spawnPoints[spawnCount][1] = 18;
            ++spawnCount;
            spawnPoints[spawnCount][0] = 34;
            spawnPoints[spawnCount][1] = 24;
            ++spawnCount;
            terrainMap[18][34] = 5;
            terrainMap[24][34] = 5;
            ScrollingBackground.tileMap[34][18] = 3;
            ScrollingBackground.tileMap[34][24] = 3;
         } else if (currentMission == 2 && currentStage == 3 && turnNumber == 8) {
            missionLimits[6] = 0;
         }

         // Owed arrivals are refilled each side-1 turn. When side 1 is automatic, up to 10 random
         // tries place them and the board is rebuilt; otherwise the camera goes to the first entry
         // tile for manual placement.
         remainingUnits = missionLimits[6];
         spawnIndex = 0;
         if (secondSideSelected) {
            try {
               int tries = 10;
               while(remainingUnits > 0) {
                  int spawn = GameAssets.randomInt(spawnCount);
                  if (Engine.isFree(spawnPoints[spawn][0], spawnPoints[spawn][1]) && Engine.placeUnit(3, spawnPoints[spawn][0], spawnPoints[spawn][1], -1, new int[]{GameAssets.randomInt(7)})) {
                     --remainingUnits;
                  }

                  if (--tries <= 0) {
                     break;
                  }
               }

               Engine.rebuildBoard();
            } catch (Exception ignored) {
            }

            hoveredUnit = Engine.pickUnit(turnSide == 0, -1);
            if (hoveredUnit != -1) {
               // Centres the camera on the unit: tile times tile size, plus the unit's pixel
               // offset (fields 5 and 6), plus half a tile, minus 104 (half the screen).
               GameAssets.scrollX = Engine.units[hoveredUnit][1] * ScrollingBackground.tileWidth + Engine.units[hoveredUnit][5] + (ScrollingBackground.tileWidth >> 1) - 104;
               GameAssets.scrollY = Engine.units[hoveredUnit][2] * ScrollingBackground.tileHeight + Engine.units[hoveredUnit][6] + (ScrollingBackground.tileHeight >> 1) - 104;
               // -1 means no scroll target; the busy animation and the cursor code wait for it.
               GameAssets.scrollTargetX = -1;
               GameAssets.scrollTargetY = -1;
            }
         } else {
            GameAssets.scrollX = spawnPoints[spawnIndex][0] * ScrollingBackground.tileWidth + (ScrollingBackground.tileWidth >> 1) - 104;
            GameAssets.scrollY = spawnPoints[spawnIndex][1] * ScrollingBackground.tileHeight + (ScrollingBackground.tileHeight >> 1) - 104;
         }
      } else {
         GameAssets.textLines = primaryTexts[currentMission][currentStage - 1];
         hoveredUnit = Engine.pickUnit(turnSide == 0, -1);
         Engine.clearMarkers();
         if (hoveredUnit != -1) {
            GameAssets.scrollX = Engine.units[hoveredUnit][1] * ScrollingBackground.tileWidth + Engine.units[hoveredUnit][5] + (ScrollingBackground.tileWidth >> 1) - 104;
            GameAssets.scrollY = Engine.units[hoveredUnit][2] * ScrollingBackground.tileHeight + Engine.units[hoveredUnit][6] + (ScrollingBackground.tileHeight >> 1) - 104;
         }
      }

      Engine.refreshTiles();
      selectedUnitIndex = -1;
      unitSelectedFlag = false;
      focusIndex = -1;
      targetUnit = -1;
      Engine.pendingTarget = -1;
      Engine.hasTarget = false;
      GameAssets.scrollTargetX = -1;
      GameAssets.scrollTargetY = -1;
      cursorOffsetX = 7;
      cursorOffsetY = 7;
      inputState = 1;
      actionMode = 0;
      // When side 0 opens and side 1 takes key input, an opening turn is inserted for side 1 to
      // place the arrivals counted in startMission. startTurn(false) at its end clears
      // isOpeningTurn without counting a round, checks side 1, and hands the first real turn to
      // side 0.
      if (firstTurn) {
         if (!secondSideSelected && initialSide != 1) {
            inputState = 1;
            actionMode = 0;
            turnSide = 1;
            isOpeningTurn = true;
            GameAssets.textLines = secondaryTexts[currentMission][currentStage - 1];
         } else {
            isOpeningTurn = false;
         }
      }

      // The snapshot is taken at each turn start, so storeProgress writes the state as of the
      // latest one.
      saveStateToBuffer();

      try {
         // Requests garbage collection, then blocks the calling thread for 250 ms.
         System.gc();
         Thread.sleep(250L);
      } catch (Exception ignored) {
      }

   }

   /**
    * Tells whether the mission ends now that side's turn has ended, and sets pendingFailure to say
    * who won. For side 1 it starts from a win and drops it while enough kind-1 units remain. For
    * side 0 it needs every goal from the limits, special points and extra positions. Scripted
    * stages can force either outcome.
    */
   public static final boolean checkVictory(int side) {
      boolean won = true;
      if (side != 0) {
         int marines = 0;
         for(int unit = 0; unit < Engine.units.length; ++unit) {
            // With special points, side 1 fails while any kind-1 unit has field 25 equal to 1, and
            // no units are counted. Without them, kind-1 units are counted.
            if (specialPoints != null) {
               if (Engine.units[unit][0] == 1 && Engine.units[unit][25] == 1) {
                  won = false;
               }
            } else if (Engine.units[unit][0] == 1) {
               ++marines;
            }
         }

         // Side 1 fails when the kind-1 count, plus moveCount if a move target exists, reaches
         // missionLimits[0]. Example: limit 3, a move target set, 1 unit left and moveCount 1
         // gives 2 < 3, so side 1 wins.
         if (missionLimits[1] > 0) {
            if (missionLimits[0] <= marines + moveCount) {
               won = false;
            }
         } else if (missionLimits[0] <= marines) {
            won = false;
         }

         // A timed objective overrides the counts: side 1 fails while it remains and wins once it
         // is gone.
         if (objectiveTimed && hasObjective) {
            won = false;
         } else if (objectiveTimed && !hasObjective) {
            won = true;
         }

         // In mission 1 stage 6, a failed side-1 check past the turn limit ends the mission with
         // the side-0 result.
         if (!won && currentMission == 1 && currentStage == 6 && missionLimits[4] > 0 && turnNumber > missionLimits[4]) {
            pendingFailure = true;
            return true;
         }

         if (won) {
            pendingFailure = false;
         }

         return won;
      }

      // Side 0 needs every special point's first value to be 0.
      if (specialPoints != null) {
         for(int point = 0; point < specialPoints.length; ++point) {
            if (specialPoints[point][0] != 0) {
               won = false;
               break;
            }
         }
      }

      if (missionLimits[2] > 0 && killCount < missionLimits[2]) {
         won = false;
      }

      if (missionLimits[1] > 0 && moveCount < missionLimits[1]) {
         won = false;
      }

      if (missionLimits[3] > 0 && reinforceCount < missionLimits[3]) {
         won = false;
      }

      // Each extra position must have some unit slot whose column and row equal it.
      if (extraCount > 0) {
         for(int position = 0; position < extraCount; ++position) {
            boolean found = false;

            for(int unit = 0; unit < Engine.units.length; ++unit) {
               if (Engine.units[unit][1] == extraPositions[position][0] && Engine.units[unit][2] == extraPositions[position][1]) {
                  found = true;
               }
            }

            if (!found) {
               won = false;
               break;
            }
         }
      }

      // A capture objective overrides the other goals, just as the timed one does for side 1.
      if (objectiveCapture && hasObjective) {
         won = false;
      } else if (objectiveCapture && !hasObjective) {
         won = true;
      }

      // Mission 2 stage 6 ends with the side-1 result once the turn limit is reached short of the
      // move target.
      if (currentMission == 2 && currentStage == 6 && moveCount < missionLimits[1] && turnNumber >= missionLimits[4]) {
         pendingFailure = false;
         return true;
      }

      // In mission 1 stage 6, side 0 never wins through this check.
      if (currentMission == 1 && currentStage == 6) {
         won = false;
      }

      if (won) {
         pendingFailure = true;
      }

      return won;
   }

   /**
    * One frame of tactical logic. The first-person preview, the open overview map, the result
    * screen and the pause menu are handled first. Next, either the busy animation advances or
    * input comes from the automatic side or from the keys by inputState. Last, units and effects
    * update and the scroll is clamped to the map.
    */
   public static final void updateGame() {
      if (isScrolling) {
         if (GameAssets.consumeBackKey()) {
            isScrolling = false;
         }

         // 64 angle units per frame, so a full 4096 circle takes 64 frames; the angle wraps at
         // both ends.
         if (GameAssets.keyLeft) {
            Gameplay.viewAngle -= 64;
            if (Gameplay.viewAngle < 0) {
               Gameplay.viewAngle += 4096;
            }
         } else if (GameAssets.keyRight) {
            Gameplay.viewAngle += 64;
            if (Gameplay.viewAngle > 4096) {
               Gameplay.viewAngle -= 4096;
            }
         }

         return;
      }

      if (isDialogOpen) {
         if (GameAssets.consumeBackKey()) {
            isDialogOpen = false;
         }

         return;
      }

      // On the result screen only select does anything, setting playMode 2.
      if (inputState == 8) {
         if (GameAssets.consumeSelectKey()) {
            GameSetup.playMode = 2;
         }

         return;
      }

      // Back or the right soft key opens the pause menu, except on the intro, the end-turn prompt
      // and the result screen; the rest of this frame still runs.
      if (inputState != 5 && inputState != 1 && inputState != 8 && (GameAssets.keyBack || GameAssets.consumeRight())) {
         GameAssets.keyBack = false;
         GameAssets.menu.openDialog(Game.state);
         Game.state = 2;
      }

      // Busy animation. Phase 0 waits for the camera to settle, counts 6 frames and starts
      // scrolling to Engine.activeUnit. Phase 1 waits for that scroll and 6 more frames, then
      // calls Engine.resetTarget. Phase 2 waits 6 frames and ends busy.
      if (Engine.busy) {
         switch(Engine.animPhase) {
            case 0:
               if (GameAssets.scrollTargetX == -1 && GameAssets.scrollTargetY == -1) {
                  ++Engine.animTick;
                  if (Engine.animTick > 5) {
                     Engine.animTick = 0;
                     Engine.animPhase = 1;
                     if (Engine.activeUnit != -1) {
                        GameAssets.scrollTargetX = Engine.units[Engine.activeUnit][1] * ScrollingBackground.tileWidth + Engine.units[Engine.activeUnit][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                        GameAssets.scrollTargetY = Engine.units[Engine.activeUnit][2] * ScrollingBackground.tileHeight + Engine.units[Engine.activeUnit][6] + (ScrollingBackground.tileHeight >> 1) - 104;
                     }
                  }
               }
               break;
            case 1:
               if (GameAssets.scrollTargetX == -1 && GameAssets.scrollTargetY == -1) {
                  ++Engine.animTick;
                  if (Engine.animTick > 5) {
                     Engine.animTick = 0;
                     Engine.animPhase = 2;
                     Engine.resetTarget();
                  }
               }
               break;
            case 2:
               ++Engine.animTick;
               if (Engine.animTick > 5) {
                  Engine.animTick = 0;
                  Engine.busy = false;
               }
               break;
         }
      } else {
         // Key 0 cancels the selection and skips the rest of the frame, including the unit and
         // scroll update.
         if (GameAssets.key0) {
            GameAssets.key0 = false;
            Engine.cancelSelection();
            return;
         }

         // computer-controlled side
         if (!isTutorial && inputState != 1 && (turnSide != 0 || firstSideSelected) && (turnSide != 1 || secondSideSelected)) {
            // Runs for an automatically played side once its intro has passed. It keeps a unit
            // while that unit lives, asks Engine.select to act and follows the unit with the
            // camera. After 31 failing frames in a row it ends the turn, with side 0 first arming
            // its reserve once.
            inputState = 0;
            // A unit whose kind field has become 0 is dropped, so a new one is picked.
            if (selectedUnitIndex > -1 && Engine.units[selectedUnitIndex][0] == 0) {
               unitSelectedFlag = false;
               selectedUnitIndex = -1;
            }

            if (!unitSelectedFlag) {
               selectedUnitIndex = Engine.pickUnit(turnSide == 0, selectedUnitIndex);
            }

            if (selectedUnitIndex != -1) {
               focusIndex = selectedUnitIndex;
               unitSelectedFlag = true;
            }

            if (!Engine.hasTarget) {
               if (Engine.select(selectedUnitIndex, true)) {
                  idleCounter = 0;
                  GameAssets.scrollTargetX = Engine.units[selectedUnitIndex][1] * ScrollingBackground.tileWidth + Engine.units[selectedUnitIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                  GameAssets.scrollTargetY = Engine.units[selectedUnitIndex][2] * ScrollingBackground.tileHeight + Engine.units[selectedUnitIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
               } else {
                  unitSelectedFlag = false;
                  ++idleCounter;
                  if (idleCounter > 30) {
                     if (turnSide == 0 && !Engine.reserveArmed) {
                        Engine.reserveArmed = true;
                        idleCounter = 0;
                     } else {
                        idleCounter = 0;
                        selectedUnitIndex = -1;
                        startTurn(false);
                     }
                  }
               }
            } else if (selectedUnitIndex != -1) {
               GameAssets.scrollTargetX = Engine.units[selectedUnitIndex][1] * ScrollingBackground.tileWidth + Engine.units[selectedUnitIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
               GameAssets.scrollTargetY = Engine.units[selectedUnitIndex][2] * ScrollingBackground.tileHeight + Engine.units[selectedUnitIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
            }
         } else {
            switch(inputState) {
               case 1:
                  // The intro waits for fire or select, or passes at once when both sides are
                  // automatic.
                  if (secondSideSelected && firstSideSelected || GameAssets.keyFire || GameAssets.consumeSelectKey()) {
                     GameAssets.keyFire = false;
                     inputState = 2;
                     // Side 1 with key input begins its turn in placement mode.
                     if (turnSide == 1 && !secondSideSelected) {
                        actionMode = 2;
                     }
                  }
                  break;
               case 2:
                  // Cursor speed changes only while no scroll target is pending, so keys do not
                  // fight an automatic camera move.
                  if (GameAssets.scrollTargetX == -1 && GameAssets.scrollTargetY == -1) {
                     if (GameAssets.keyLeft) {
                        if (cursorOffsetX > 7) {
                           cursorOffsetX = 6;
                        } else {
                           --cursorOffsetX;
                           if (cursorOffsetX < 0) {
                              cursorOffsetX = 0;
                           }
                        }
                     } else if (GameAssets.keyRight) {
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

                     if (GameAssets.keyUp) {
                        if (cursorOffsetY > 7) {
                           cursorOffsetY = 6;
                        } else {
                           --cursorOffsetY;
                           if (cursorOffsetY < 0) {
                              cursorOffsetY = 0;
                           }
                        }
                     } else if (GameAssets.keyDown) {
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

                     GameAssets.scrollX += cursorSteps[cursorOffsetX];
                     GameAssets.scrollY += cursorSteps[cursorOffsetY];
                  }

                  // The tile under the screen centre: pixel position times the 16.16 scaleFactor,
                  // shifted down by 16.
                  cursorTileX = (GameAssets.scrollX + 104) * ScrollingBackground.scaleFactor >> 16;
                  cursorTileY = (GameAssets.scrollY + 104) * ScrollingBackground.scaleFactor >> 16;
                  hoveredUnit = Engine.unitAt(cursorTileX, cursorTileY);
                  // While aiming, attackPending lights the crosshair. A special action needs an
                  // empty or enemy tile that Engine.canAttack allows. Otherwise an enemy unit must
                  // pass canAttackUnit, or an empty tile or the unit's own tile must pass
                  // canAttackTile with its last argument false.
                  if (actionMode == 1) {
                     if (isSpecialAction) {
                        if ((hoveredUnit == -1 || hoveredUnit != -1 && hoveredUnit != targetUnit && Engine.units[targetUnit][0] != Engine.units[hoveredUnit][0]) && Engine.canAttack(targetUnit, cursorTileX, cursorTileY)) {
                           attackPending = true;
                        }
                     } else if (hoveredUnit != -1 && hoveredUnit != targetUnit) {
                        if (Engine.units[targetUnit][0] != Engine.units[hoveredUnit][0]) {
                           attackPending = Engine.canAttackUnit(targetUnit, hoveredUnit, isRangedAction);
                        }
                     } else if (Engine.canAttackTile(targetUnit, cursorTileX, cursorTileY, isRangedAction, false)) {
                        attackPending = true;
                     }
                  } else if (actionMode == 2) {
                     // Entry tiles light the crosshair during placement.
                     if (terrainMap[cursorTileY][cursorTileX] == 5) {
                        attackPending = true;
                     }

                     // blips owed that no entry point can take are given up, as the computer gives up its own
                     int entry = 0;
                     while (entry < spawnCount && Engine.unitAt(spawnPoints[entry][0], spawnPoints[entry][1]) != -1) {
                        ++entry;
                     }
                     // entry reaches spawnCount only when every entry tile holds a unit. The
                     // opening turn then ends at once; a normal turn returns to unit choice.
                     if (entry == spawnCount) {
                        if (isOpeningTurn) {
                           startTurn(false);
                           return;
                        }

                        actionMode = 0;
                     }

                     // Pound and star step backward and forward through the entry tiles, wrapping,
                     // and move the camera to the new one.
                     if (GameAssets.keyPound) {
                        GameAssets.keyPound = false;
                        --spawnIndex;
                        if (spawnIndex < 0) {
                           spawnIndex = spawnCount - 1;
                        }

                        GameAssets.scrollTargetX = spawnPoints[spawnIndex][0] * ScrollingBackground.tileWidth + (ScrollingBackground.tileWidth >> 1) - 104;
                        GameAssets.scrollTargetY = spawnPoints[spawnIndex][1] * ScrollingBackground.tileHeight + (ScrollingBackground.tileHeight >> 1) - 104;
                     } else if (GameAssets.keyStar) {
                        GameAssets.keyStar = false;
                        ++spawnIndex;
                        if (spawnIndex >= spawnCount) {
                           spawnIndex = 0;
                        }

                        GameAssets.scrollTargetX = spawnPoints[spawnIndex][0] * ScrollingBackground.tileWidth + (ScrollingBackground.tileWidth >> 1) - 104;
                        GameAssets.scrollTargetY = spawnPoints[spawnIndex][1] * ScrollingBackground.tileHeight + (ScrollingBackground.tileHeight >> 1) - 104;
                     }
                  }

                  if (GameAssets.keyFire) {
                     GameAssets.keyFire = false;
                     switch(actionMode) {
                        case 1:
                           // A special action moves the unit to the cursor tile when
                           // Engine.canMoveTo allows it.
                           if (isSpecialAction && attackPending) {
                              if (Engine.canMoveTo(targetUnit, isCancelable, cursorTileX, cursorTileY)) {
                                 Engine.moveUnit(targetUnit, cursorTileX, cursorTileY);
                              }
                           } else if (hoveredUnit != -1) {
                              // Attacks only an enemy that canAttackUnit accepts.
                              if (hoveredUnit != targetUnit && Engine.units[targetUnit][0] != Engine.units[hoveredUnit][0] && Engine.canAttackUnit(targetUnit, hoveredUnit, isRangedAction)) {
                                 resolveAttackResult = Engine.resolveAttack(targetUnit, hoveredUnit, isRangedAction);
                                 if (resolveAttackResult == -2) {
                                    showPopup(0);
                                 } else if (resolveAttackResult == targetUnit) {
                                    focusIndex = -1;
                                    actionMode = 0;
                                    inputState = 2;
                                 }
                              }
                           } else {
                              // With no unit at the cursor, the tile check runs with its last
                              // argument true.
                              Engine.canAttackTile(targetUnit, cursorTileX, cursorTileY, isRangedAction, true);
                           }
                           break;
                        case 2:
                           // Placement succeeds only on an entry tile. Once the last owed unit is
                           // placed the opening turn ends, or a normal turn returns to unit
                           // choice.
                           if (terrainMap[cursorTileY][cursorTileX] == 5 && Engine.placeUnit(3, cursorTileX, cursorTileY, -1, new int[]{GameAssets.randomInt(7)})) {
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
                           // Side 0 opens menus only on kind-1 units; side 1 opens them on any
                           // other kind.
                           if (hoveredUnit != -1) {
                              if (turnSide == 0) {
                                 if (Engine.units[hoveredUnit][0] == 1) {
                                    focusIndex = hoveredUnit;
                                    openUnitMenu(1, focusIndex);
                                 }
                              } else if (Engine.units[hoveredUnit][0] != 1) {
                                 focusIndex = hoveredUnit;
                                 openUnitMenu(6, focusIndex);
                              }
                           }
                     }
                  }

                  // Back steps out one level unless Engine.hasTarget: aiming returns to the unit's
                  // menu, placement opens page 5, and the free cursor opens page 0 or 4 for the
                  // side.
                  if (!Engine.hasTarget && GameAssets.consumeBackKey()) {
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

                  // Pound jumps the camera to Engine.pickUnit's choice for the side and star to
                  // pickNextUnit's; focus is then cleared so no menu follows.
                  if (GameAssets.keyPound) {
                     GameAssets.keyPound = false;
                     focusIndex = Engine.pickUnit(turnSide == 0, -1);
                     inputState = 2;
                     actionMode = 0;
                     if (focusIndex != -1) {
                        GameAssets.scrollTargetX = Engine.units[focusIndex][1] * ScrollingBackground.tileWidth + Engine.units[focusIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                        GameAssets.scrollTargetY = Engine.units[focusIndex][2] * ScrollingBackground.tileHeight + Engine.units[focusIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
                     }
                     focusIndex = -1;
                  } else if (GameAssets.keyStar) {
                     GameAssets.keyStar = false;
                     focusIndex = Engine.pickNextUnit(turnSide == 0, -1);
                     inputState = 2;
                     actionMode = 0;
                     if (focusIndex != -1) {
                        GameAssets.scrollTargetX = Engine.units[focusIndex][1] * ScrollingBackground.tileWidth + Engine.units[focusIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                        GameAssets.scrollTargetY = Engine.units[focusIndex][2] * ScrollingBackground.tileHeight + Engine.units[focusIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
                     }
                     focusIndex = -1;
                  }
                  break;
               case 3:
                  switch(actionMode) {
                     case 0:
                        // While a unit is chosen it is selected again every frame, and the camera
                        // and cursor tile follow it.
                        Engine.select(focusIndex, false);
                        if (focusIndex != -1) {
                           GameAssets.scrollTargetX = Engine.units[focusIndex][1] * ScrollingBackground.tileWidth + Engine.units[focusIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                           GameAssets.scrollTargetY = Engine.units[focusIndex][2] * ScrollingBackground.tileHeight + Engine.units[focusIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
                           cursorTileX = Engine.units[focusIndex][1];
                           cursorTileY = Engine.units[focusIndex][2];
                        }
                  }

                  if (!Engine.hasTarget && GameAssets.consumeBackKey()) {
                     if (turnSide == 0) {
                        openUnitMenu(1, focusIndex);
                     } else {
                        openUnitMenu(6, focusIndex);
                     }
                  }

                  // Cycling from a chosen unit passes it to pickUnit or pickNextUnit as the
                  // starting point.
                  if (GameAssets.keyPound) {
                     GameAssets.keyPound = false;
                     focusIndex = Engine.pickUnit(turnSide == 0, focusIndex);
                     inputState = 2;
                     actionMode = 0;
                     GameAssets.scrollTargetX = Engine.units[focusIndex][1] * ScrollingBackground.tileWidth + Engine.units[focusIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                     GameAssets.scrollTargetY = Engine.units[focusIndex][2] * ScrollingBackground.tileHeight + Engine.units[focusIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
                     focusIndex = -1;
                  } else if (GameAssets.keyStar) {
                     GameAssets.keyStar = false;
                     focusIndex = Engine.pickNextUnit(turnSide == 0, focusIndex);
                     inputState = 2;
                     actionMode = 0;
                     GameAssets.scrollTargetX = Engine.units[focusIndex][1] * ScrollingBackground.tileWidth + Engine.units[focusIndex][5] + (ScrollingBackground.tileWidth >> 1) - 104;
                     GameAssets.scrollTargetY = Engine.units[focusIndex][2] * ScrollingBackground.tileHeight + Engine.units[focusIndex][6] + (ScrollingBackground.tileHeight >> 1) - 104;
                     focusIndex = -1;
                  }
                  break;
               case 4:
                  // Menu keys act only once the requested page is the one shown; up and down wrap.
                  // Fire or the left soft key runs the highlighted option.
                  if (requestedMenu == menuPage) {
                     if (GameAssets.keyDown) {
                        GameAssets.keyDown = false;
                        ++menuCursor;
                        if (menuCursor >= menuOptions[menuPage].length) {
                           menuCursor = 0;
                        }
                        break;
                     }

                     if (GameAssets.keyUp) {
                        GameAssets.keyUp = false;
                        --menuCursor;
                        if (menuCursor < 0) {
                           menuCursor = menuOptions[menuPage].length - 1;
                        }
                        break;
                     }

                     if (!GameAssets.consumeLeft() && !GameAssets.keyFire) {
                        break;
                     }

                     GameAssets.keyFire = false;
                     switch(menuPage) {
                        case 0:
                        case 4:
                        case 5:
                           // Side pages: 0 and 1 go to the end-turn prompt, 2 returns to the
                           // cursor, 7 arms the reserve, 11 opens the overview map, and 15 opens
                           // the first-person preview.
                           switch(menuOptions[menuPage][menuCursor]) {
                              case 0:
                              case 1:
                                 inputState = 5;
                                 break;
                              case 2:
                                 inputState = 2;
                                 break;
                              case 7:
                                 Engine.reserveArmed = true;
                                 inputState = 2;
                                 break;
                              case 11:
                                 isDialogOpen = true;
                                 mapReady = false;
                                 mapDrawn = false;
                                 break;
                              case 15:
                                 isScrolling = true;
                                 inputState = 2;
                                 break;
                           }
                           break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                           // Unit pages: 2 closes; 3 and 4 return to the chosen unit; 5 aims a
                           // ranged action; 6 and 12 aim a close one; 8 closes if Engine.canWait
                           // allows; 9 reopens the unit menu if canRescue allows; 10 issues the
                           // order; 13 calls markOverwatch; 14 aims the special action if
                           // canSpecial allows.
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
                                 if (Engine.canWait(focusIndex)) {
                                    focusIndex = -1;
                                    inputState = 2;
                                 }
                                 break;
                              case 9:
                                 if (Engine.canRescue(focusIndex)) {
                                    openUnitMenu(1, focusIndex);
                                 }
                                 break;
                              case 10:
                                 if (focusIndex != -1) {
                                    Engine.issueOrder(focusIndex);
                                 } else {
                                    Engine.issueOrder(targetUnit);
                                 }
                                 break;
                              case 13:
                                 Engine.markOverwatch(focusIndex, true);
                                 focusIndex = -1;
                                 inputState = 2;
                                 break;
                              case 14:
                                 if (Engine.canSpecial(focusIndex, false)) {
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
               case 5:
                  // End-turn prompt: back returns to the cursor; select, or both sides being
                  // automatic, ends the turn.
                  if (GameAssets.consumeBackKey()) {
                     inputState = 2;
                  } else if (secondSideSelected && firstSideSelected || GameAssets.consumeSelectKey()) {
                     startTurn(false);
                  }
                  break;
            }
         }
      }

      // Runs on every frame that gets this far, whatever the input state.
      Engine.updateUnits();
      GameAssets.effects.update();
      // The scroll is clamped to 0 .. mapMax * tile - 208, where mapMaxX and mapMaxY already
      // include 5 tiles of padding.
      if (GameAssets.scrollX < 0) {
         GameAssets.scrollX = 0;
      } else if (GameAssets.scrollX > mapMaxX * ScrollingBackground.tileWidth - 208) {
         GameAssets.scrollX = mapMaxX * ScrollingBackground.tileWidth - 208;
      }

      if (GameAssets.scrollY < 0) {
         GameAssets.scrollY = 0;
      } else if (GameAssets.scrollY > mapMaxY * ScrollingBackground.tileHeight - 208) {
         GameAssets.scrollY = mapMaxY * ScrollingBackground.tileHeight - 208;
      }

      GameAssets.updateScroll();
   }

   /**
    * Chooses the result text for the ended mission, records progress, switches to result state 8,
    * then asks the menu to save slot 0.
    */
   public static final void showDialog() {
      GameAssets.setScrollingTextArea(null, true, 40, 184);
      // playMode 1 is a first-person result: the text depends on Gameplay.playingSecondSide and
      // missionWon, and a won run sets the badge bit for its mode.
      if (GameSetup.playMode == 1) {
         if (Gameplay.playingSecondSide) {
            if (Gameplay.missionWon) {
               GameAssets.textLines = marineVictoryText;
            } else {
               GameAssets.textLines = marineDefeatText;
            }
         } else if (Gameplay.missionWon) {
            GameAssets.textLines = genestealerVictoryText;
         } else {
            GameAssets.textLines = genestealerDefeatText;
         }

         if (Gameplay.missionWon) {
            if (Gameplay.playingSecondSide) {
               switch(Gameplay.selectedMode) {
                  case 0:
                     progressRecords[currentMission][currentStage] |= 2;
                     break;
                  case 1:
                     progressRecords[currentMission][currentStage] |= 1;
                     break;
                  case 2:
                     progressRecords[currentMission][currentStage] |= 4;
                     break;
               }
            } else {
               switch(Gameplay.selectedMode) {
                  case 0:
                     progressExtras[currentMission][currentStage] |= 2;
                     break;
                  case 1:
                     progressExtras[currentMission][currentStage] |= 1;
                     break;
                  case 2:
                     progressExtras[currentMission][currentStage] |= 4;
                     break;
               }
            }
         }
      } else if (isTutorial) {
         if (tutorialPassed) {
            GameAssets.textLines = trainingPassedText;
            // A passed tutorial marks its cell as won in the current grid.
            currentGrid[currentMission][currentStage] = 2;
         } else {
            GameAssets.textLines = trainingFailedText;
         }
      } else if (pendingFailure) {
         // pendingFailure true gives the side-0 result. Only with neither side selected is the
         // stage in progressFlags marked won and the next stages unlocked.
         if (firstSideSelected && secondSideSelected) {
            GameAssets.textLines = marinesWinText;
         } else if (firstSideSelected && !secondSideSelected) {
            GameAssets.textLines = genestealerDefeatText;
         } else {
            GameAssets.textLines = marineVictoryText;
            progressFlags[currentMission][currentStage] = 2;
            unlockNextMissions(true);
         }
      } else if (firstSideSelected && secondSideSelected) {
         // Otherwise the side-1 result. Only with firstSideSelected alone does progressScores
         // record the win and unlock more stages.
         GameAssets.textLines = genestealersWinText;
      } else if (firstSideSelected && !secondSideSelected) {
         GameAssets.textLines = genestealerVictoryText;
         progressScores[currentMission][currentStage] = 2;
         unlockNextMissions(false);
      } else {
         GameAssets.textLines = marineDefeatText;
      }

      // playMode 0 and state 8 make updateGame wait for select on the result text.
      GameSetup.playMode = 0;
      inputState = 8;
      GameAssets.menu.saveSlot(0);
   }

   /**
    * Unlocks stages of rows 1 and 2 in groups of three, checked on every win. All of 1.1-1.3 won
    * opens 1.4-1.6; those also won opens row 2's header and 2.1-2.3; those won opens 2.4-2.6 while
    * none of them is won yet. Only cells at 0, or the header at 3, change.
    */
   private static void unlockNextMissions(boolean gridA) {
      if (gridA) {
         if (progressFlags[1][1] == 2 && progressFlags[1][2] == 2 && progressFlags[1][3] == 2) {
            if (progressFlags[1][4] == 2 && progressFlags[1][5] == 2 && progressFlags[1][6] == 2) {
               if (progressFlags[2][1] == 2 && progressFlags[2][2] == 2 && progressFlags[2][3] == 2) {
                  if (progressFlags[2][4] != 2 && progressFlags[2][5] != 2 && progressFlags[2][6] != 2) {
                     if (progressFlags[2][4] == 0) {
                        progressFlags[2][4] = 1;
                     }
                     if (progressFlags[2][5] == 0) {
                        progressFlags[2][5] = 1;
                     }
                     if (progressFlags[2][6] == 0) {
                        progressFlags[2][6] = 1;
                        return;
                     }
                  }
               } else {
                  if (progressFlags[2][0] == 3) {
                     progressFlags[2][0] = 4;
                  }
                  if (progressFlags[2][1] == 0) {
                     progressFlags[2][1] = 1;
                  }
                  if (progressFlags[2][2] == 0) {
                     progressFlags[2][2] = 1;
                  }
                  if (progressFlags[2][3] == 0) {
                     progressFlags[2][3] = 1;
                     return;
                  }
               }
            } else {
               if (progressFlags[1][4] == 0) {
                  progressFlags[1][4] = 1;
               }
               if (progressFlags[1][5] == 0) {
                  progressFlags[1][5] = 1;
               }
               if (progressFlags[1][6] == 0) {
                  progressFlags[1][6] = 1;
                  return;
               }
            }
         }
      } else if (progressScores[1][1] == 2 && progressScores[1][2] == 2 && progressScores[1][3] == 2) {
         if (progressScores[1][4] == 2 && progressScores[1][5] == 2 && progressScores[1][6] == 2) {
            if (progressScores[2][1] == 2 && progressScores[2][2] == 2 && progressScores[2][3] == 2) {
               if (progressScores[2][4] != 2 && progressScores[2][5] != 2 && progressScores[2][6] != 2) {
                  if (progressScores[2][4] == 0) {
                     progressScores[2][4] = 1;
                  }
                  if (progressScores[2][5] == 0) {
                     progressScores[2][5] = 1;
                  }
                  if (progressScores[2][6] == 0) {
                     progressScores[2][6] = 1;
                     return;
                  }
               }
            } else {
               if (progressScores[2][0] == 3) {
                  progressScores[2][0] = 4;
               }
               if (progressScores[2][1] == 0) {
                  progressScores[2][1] = 1;
               }
               if (progressScores[2][2] == 0) {
                  progressScores[2][2] = 1;
               }
               if (progressScores[2][3] == 0) {
                  progressScores[2][3] = 1;
                  return;
               }
            }
         } else {
            if (progressScores[1][4] == 0) {
               progressScores[1][4] = 1;
            }
            if (progressScores[1][5] == 0) {
               progressScores[1][5] = 1;
            }
            if (progressScores[1][6] == 0) {
               progressScores[1][6] = 1;
            }
         }
      }
   }

   /**
    * Paints one tactical frame for the current mode: the first-person preview, the overview map,
    * the result text, the end-turn prompt, the map view with all overlays, or the turn intro.
    */
   public static final void drawGame(Graphics graphics) {
      if (isScrolling) {
         cursorTileX = (GameAssets.scrollX + 104) * ScrollingBackground.scaleFactor >> 16;
         cursorTileY = (GameAssets.scrollY + 104) * ScrollingBackground.scaleFactor >> 16;
         // The centre tile becomes a first-person position: column to tile centre, row flipped, in
         // 16.16 fixed point.
         Gameplay.playerX = cursorTileX * 64 + 32 << 16;
         Gameplay.playerY = (64 - cursorTileY) * 64 - 32 << 16;
         Gameplay.render(graphics, Gameplay.playerX, Gameplay.playerY, Gameplay.viewAngle);
         return;
      }

      // Opening the map clears mapReady, so the next frame paints the normal view and sets it; the
      // map is painted on the frame after. Once mapDrawn is set, later frames paint nothing here.
      if (isDialogOpen && mapReady) {
         // overview map, drawn once
         if (!mapDrawn) {
            // The bounds carry 5 tiles of padding, so subtracting 4 gives the span: used columns 3
            // to 40 give mapMaxX 45 and a width of 45 - 4 - 3 = 38.
            mapWidth = mapMaxX - 4 - mapMinX;
            mapHeight = mapMaxY - 4 - mapMinY;
            mapCellX = 0;
            mapCellY = 0;
            mapScale = 5;
            // Pixels per tile start at 5 and drop until the map fits in 200 pixels: a 45 by 30 map
            // needs 225 at 5 and 180 at 4.
            while(mapWidth * mapScale > 200 || mapHeight * mapScale > 200) {
               if (--mapScale < 1) {
                  mapScale = 1;
                  break;
               }
            }

            int left = 208 - mapWidth * mapScale >> 1;
            int top = 208 - mapHeight * mapScale >> 1;
            graphics.setClip(left - 1, top - 1, mapWidth * mapScale + 3, mapHeight * mapScale + 3);
            for(int y = mapMinY; y < mapMaxY - 4; ++y) {
               for(int x = mapMinX; x < mapMaxX - 4; ++x) {
                  // Colour by terrain code; any code not listed, such as 11, is drawn blue.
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
                  // A unit on a non-wall cell replaces the cell with a dark square and a core
                  // coloured by unit kind.
                  if (terrainMap[y][x] != 0) {
                     mapUnit = Engine.unitAt(x, y);
                     if (mapUnit != -1) {
                        graphics.setColor(25, 25, 25);
                        graphics.fillRect(left + mapCellX * mapScale, top + mapCellY * mapScale, mapScale, mapScale);
                        if (Engine.units[mapUnit][0] == 1) {
                           graphics.setColor(255, 0, 0);
                        } else if (Engine.units[mapUnit][0] == 2) {
                           graphics.setColor(0, 0, 255);
                        } else if (Engine.units[mapUnit][0] == 3) {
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

            // The white box marks the view's top-left tile and is always 16 by 20 pixels.
            cursorTileX = GameAssets.scrollX * ScrollingBackground.scaleFactor >> 16;
            cursorTileY = GameAssets.scrollY * ScrollingBackground.scaleFactor >> 16;
            graphics.setColor(255, 255, 255);
            graphics.drawRect(left + (cursorTileX - mapMinX) * mapScale, top + (cursorTileY - mapMinY) * mapScale, 16, 20);
            graphics.setColor(75, 75, 150);
            graphics.drawRect(left, top, mapWidth * mapScale, mapHeight * mapScale);
            graphics.setColor(0);
            graphics.drawRect(left - 1, top - 1, mapWidth * mapScale + 2, mapHeight * mapScale + 2);
            graphics.setClip(0, 0, 208, 208);
            GameAssets.drawSoftKeyLabels(graphics, 1, -1);
            mapDrawn = true;
            return;
         }
      } else {
         // Any frame outside the open map marks the map as ready for its next opening.
         mapReady = true;
         if (inputState == 8) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (!firstSideSelected) {
               drawMarineBorder(graphics);
            } else if (!secondSideSelected) {
               drawGenestealerBorder(graphics);
            } else if (turnSide == 0) {
               drawMarineBorder(graphics);
            } else {
               drawGenestealerBorder(graphics);
            }

            GameAssets.drawScrollingText(graphics, false);
            GameAssets.drawSoftKeyLabels(graphics, -1, 2);
            return;
         }

         if (inputState == 5) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (turnSide == 0) {
               drawMarineBorder(graphics);
            } else {
               drawGenestealerBorder(graphics);
            }

            graphics.setColor(16777215);
            graphics.drawString(endTurnPrompt, 104, 104, 17);
            GameAssets.drawSoftKeyLabels(graphics, 4, 3);
            return;
         }

         // The map view, back to front: tiles, blinking markers, flames, effects, units, side
         // border, crosshair or menu label, sliding menu, side cap icon, unit info and popup.
         if (inputState != 1) {
            graphics.setClip(0, 0, 208, 208);
            ScrollingBackground.render(graphics, GameAssets.scrollX, GameAssets.scrollY);
            // markers blink: shown for the second half of each cycle
            if (++blinkTimer > 10) {
               // blinkTimer runs from 1 to 21, so markers are drawn on 11 of every 21 frames.
               graphics.setClip(0, 0, 208, 208);
               if (specialPoints != null) {
                  for(int point = 0; point < specialPoints.length; ++point) {
                     if (specialPoints[point][0] != -1) {
                        drawX = specialPoints[point][0] * ScrollingBackground.tileWidth - GameAssets.scrollX;
                        drawY = specialPoints[point][1] * ScrollingBackground.tileHeight - GameAssets.scrollY;
                        // Only icons whose tile lies within the screen, widened by one tile and
                        // the tile offsets, are drawn.
                        if (drawX <= 208 + ScrollingBackground.tileOffsetX && drawY <= 208 + ScrollingBackground.tileOffsetY && drawX >= -ScrollingBackground.tileWidth && drawY >= -ScrollingBackground.tileHeight) {
                           GameAssets.tacmapIcons.setFrame(2);
                           GameAssets.tacmapIcons.paint(graphics, drawX + 12, drawY + 12);
                        }
                     }
                  }
               }

               for(int point = 0; point < markerPoints.length; ++point) {
                  if (markerPoints[point][0] != -1) {
                     drawX = markerPoints[point][0] * ScrollingBackground.tileWidth - GameAssets.scrollX;
                     drawY = markerPoints[point][1] * ScrollingBackground.tileHeight - GameAssets.scrollY;
                     if (drawX <= 208 + ScrollingBackground.tileOffsetX && drawY <= 208 + ScrollingBackground.tileOffsetY && drawX >= -ScrollingBackground.tileWidth && drawY >= -ScrollingBackground.tileHeight) {
                        GameAssets.tacmapIcons.setFrame(3);
                        GameAssets.tacmapIcons.paint(graphics, drawX + 12, drawY + 12);
                     }
                  }
               }

               for(int point = 0; point < extraCount; ++point) {
                  drawX = extraPositions[point][0] * ScrollingBackground.tileWidth - GameAssets.scrollX;
                  drawY = extraPositions[point][1] * ScrollingBackground.tileHeight - GameAssets.scrollY;
                  if (drawX <= 208 + ScrollingBackground.tileOffsetX && drawY <= 208 + ScrollingBackground.tileOffsetY && drawX >= -ScrollingBackground.tileWidth && drawY >= -ScrollingBackground.tileHeight) {
                     GameAssets.tacmapIcons.setFrame(4);
                     GameAssets.tacmapIcons.paint(graphics, drawX + 12, drawY + 12);
                  }
               }

               if (blinkTimer > 20) {
                  blinkTimer = 0;
               }
            }

            // Effect cells with a nonzero column draw the shared flame animation, which advances
            // one frame per drawn frame.
            for(int cell = 0; cell < Engine.effectCells.length; ++cell) {
               if (Engine.effectCells[cell][0] != 0) {
                  drawX = Engine.effectCells[cell][0] * ScrollingBackground.tileWidth - GameAssets.scrollX;
                  drawY = Engine.effectCells[cell][1] * ScrollingBackground.tileHeight - GameAssets.scrollY;
                  if (drawX <= 208 + ScrollingBackground.tileOffsetX && drawY <= 208 + ScrollingBackground.tileOffsetY && drawX >= -ScrollingBackground.tileWidth && drawY >= -ScrollingBackground.tileHeight) {
                     graphics.setClip(0, 0, 208, 208);
                     GameAssets.tacmapFlames.paint(graphics, drawX, drawY);
                  }
               }
            }

            GameAssets.tacmapFlames.nextFrame();
            graphics.setClip(0, 0, 208, 208);
            GameAssets.effects.render(graphics);
            graphics.setClip(0, 0, 208, 208);
            Engine.drawUnits(graphics);
            if (turnSide == 0) {
               drawMarineBorder(graphics);
            } else {
               drawGenestealerBorder(graphics);
            }

            switch(inputState) {
               case 2:
                  if (!Engine.busy) {
                     // Crosshair sequence 2 marks a valid target, 1 a highlight for the side to
                     // move, and 0 anything else; the flags are then cleared.
                     if (attackPending) {
                        GameAssets.crosshairSprite.setSequence(2);
                     } else if (highlightSideA && turnSide == 0) {
                        GameAssets.crosshairSprite.setSequence(1);
                     } else if (highlightSideB && turnSide == 1) {
                        GameAssets.crosshairSprite.setSequence(1);
                     } else {
                        GameAssets.crosshairSprite.setSequence(0);
                     }

                     highlightSideA = false;
                     highlightSideB = false;
                     attackPending = false;
                     GameAssets.crosshairSprite.paint(graphics, 104, 104);
                     GameAssets.crosshairSprite.nextFrame();
                  }
                  break;
               case 4:
                  // In the menu state, the highlighted option's label is shown below the centre.
                  GameAssets.drawLines(graphics, orderLabels[menuOptions[menuPage][menuCursor]], GameMenu.font, 104, 128, 17, 16777215, 0);
                  break;
            }

            // During placement, the entry-tile popup restarts whenever the previous one has faded.
            if (actionMode == 2 && popupIndex == -1) {
               showPopup(4);
            }

            // slide the action menu in or out
            if (inputState == 4 && menuPage == requestedMenu) {
               // The menu rises 16 pixels per frame until its full height shows; any other state
               // or page lowers it 16 per frame. Once it is fully hidden, the requested page
               // becomes current with the cursor on its first option.
               if (menuOffsetY > 208 - menuOptions[menuPage].length * GameAssets.iconsOn.getFrameHeight()) {
                  menuOffsetY -= 16;
               }
            } else if (menuOffsetY < 208) {
               menuOffsetY += 16;
            } else {
               menuPage = requestedMenu;
               menuCursor = 0;
            }

            for(int option = 0; option < menuOptions[menuPage].length; ++option) {
               if (option == menuCursor) {
                  GameAssets.iconsOn.setFrame(menuOptions[menuPage][option]);
                  GameAssets.iconsOn.paint(graphics, menuX, menuOffsetY + option * GameAssets.iconsOn.getFrameHeight());
               } else {
                  GameAssets.iconsOff.setFrame(menuOptions[menuPage][option]);
                  GameAssets.iconsOff.paint(graphics, menuX, menuOffsetY + option * GameAssets.iconsOff.getFrameHeight());
               }
            }

            // The cap icon rides above the menu on the turn of a side that takes key input.
            if (turnSide == 0 && !firstSideSelected || turnSide == 1 && !secondSideSelected) {
               GameAssets.capIcons.paint(graphics, menuX, menuOffsetY - GameAssets.capIcons.getFrameHeight());
               GameAssets.capIcons.nextFrame();
            }

            drawUnitInfo(graphics);
            drawPopup(graphics);
            return;
         }

         // Turn intro, skipped when both sides are automatic: text, kill and move tallies against
         // their targets, and the turn number with its limit if there is one.
         if (!secondSideSelected || !firstSideSelected) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            GameAssets.drawScrollingText(graphics, false);
            graphics.setColor(14540287);
            if (missionLimits[2] > 0) {
               graphics.drawString(killsLabel + " " + killCount + "/" + missionLimits[2], 104, 192, 33);
               if (missionLimits[1] > 0) {
                  graphics.drawString(escapedLabel + " " + moveCount + "/" + missionLimits[1], 104, 176, 33);
               }
            } else if (missionLimits[1] > 0) {
               graphics.drawString(escapedLabel + " " + moveCount + "/" + missionLimits[1], 104, 192, 33);
            }

            graphics.setColor(255, 255, 255);
            // The opening placement turn shows the reinforcements label instead of a turn number.
            if (turnSide != 0 && isOpeningTurn) {
               graphics.drawString(reinforcementsLabel, 104, 26, 17);
            } else if (missionLimits[4] > 0) {
               graphics.drawString(turnLabel + " " + turnNumber + "/" + missionLimits[4], 104, 26, 17);
            } else {
               graphics.drawString(turnLabel + " " + turnNumber, 104, 26, 17);
            }

            if (turnSide == 0) {
               drawMarineBorder(graphics);
            } else {
               drawGenestealerBorder(graphics);
            }

            GameAssets.drawSoftKeyLabels(graphics, -1, 9);
         }
      }
   }

   /**
    * Rebuilds ScrollingBackground.tileMap from the terrain codes and records the used bounds. It
    * adds scripted objectives for some stages, then overwrites wall cells next to floor with edge
    * and corner tiles. map is indexed [row][col], tileMap [col][row].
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
                  ScrollingBackground.tileMap[col][row] = 0;
                  break;
               case 1:
                  // every few floor tiles gets a decorated variant
                  if (++wallRun > wallRunLimit) {
                     ScrollingBackground.tileMap[col][row] = wallTile;
                     if (++wallTile > wallTileLast) {
                        wallTile = wallTileFirst;
                     }

                     wallRun = 0;
                     break;
                  }

                  ScrollingBackground.tileMap[col][row] = 1;
                  break;
               case 2:
               case 3:
               case 4:
                  ScrollingBackground.tileMap[col][row] = 2;
                  break;
               case 5:
                  ScrollingBackground.tileMap[col][row] = 3;
                  break;
               case 6:
               case 8:
                  // Door tiles pick a variant by whether the cell to their left is wall.
                  if (map[row][col - 1] == 0) {
                     ScrollingBackground.tileMap[col][row] = 6;
                     break;
                  }

                  ScrollingBackground.tileMap[col][row] = 8;
                  break;
               case 7:
                  if (map[row][col - 1] == 0) {
                     ScrollingBackground.tileMap[col][row] = 5;
                     break;
                  }

                  ScrollingBackground.tileMap[col][row] = 7;
                  break;
               case 10:
                  ScrollingBackground.tileMap[col][row] = 4;
                  break;
            }

            // The bounds cover nonzero cells only; the maxima then get 5 tiles of padding.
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

      mapMaxX += 5;
      mapMaxY += 5;
      extraCount = 0;
      hasObjective = false;
      objectiveTimed = false;
      objectiveCapture = false;
      // Scripted stages: mission 1 stage 6 gets a timed objective at (29, 38). Mission 2 stage 1
      // sets terrain 11 at (35, 21) and requires a unit on (34, 21). Mission 2 stage 5 gets a
      // capture objective at (27, 9).
      switch(currentMission) {
         case 1:
            switch(currentStage) {
               case 1:
                  ScrollingBackground.tileMap[13][30] = 12;
                  ScrollingBackground.tileMap[14][30] = 12;
                  ScrollingBackground.tileMap[15][30] = 12;
                  break;
               case 4:
                  ScrollingBackground.tileMap[17][15] = 11;
                  ScrollingBackground.tileMap[17][26] = 11;
                  break;
               case 6:
                  ScrollingBackground.tileMap[29][38] = 10;
                  map[38][29] = 11;
                  hasObjective = true;
                  objectiveTimed = true;
                  objectiveX = 29;
                  objectiveY = 38;
                  break;
            }
            break;
         case 2:
            switch(currentStage) {
               case 1:
                  ScrollingBackground.tileMap[35][21] = 12;
                  map[21][35] = 11;
                  extraPositions[extraCount][0] = 34;
                  extraPositions[extraCount][1] = 21;
                  ++extraCount;
                  break;
               case 5:
                  ScrollingBackground.tileMap[27][9] = 12;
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
            // Interior cells only, and the first matching case wins. A wall open on the left or
            // right, or above or below, gets edge tile 17 to 24, chosen by which perpendicular
            // neighbour is open.
            if (map[row][col] == 0) {
               if (map[row][col - 1] == 0 && map[row][col + 1] != 0) {
                  if (map[row - 1][col] != 0) {
                     ScrollingBackground.tileMap[col][row] = 18;
                  } else if (map[row + 1][col] != 0) {
                     ScrollingBackground.tileMap[col][row] = 20;
                  } else {
                     ScrollingBackground.tileMap[col][row] = 24;
                  }
               } else if (map[row][col + 1] == 0 && map[row][col - 1] != 0) {
                  if (map[row - 1][col] != 0) {
                     ScrollingBackground.tileMap[col][row] = 17;
                  } else if (map[row + 1][col] != 0) {
                     ScrollingBackground.tileMap[col][row] = 19;
                  } else {
                     ScrollingBackground.tileMap[col][row] = 23;
                  }
               } else if (map[row - 1][col] == 0 && map[row + 1][col] != 0) {
                  if (map[row][col - 1] != 0) {
                     ScrollingBackground.tileMap[col][row] = 19;
                  } else if (map[row][col + 1] != 0) {
                     ScrollingBackground.tileMap[col][row] = 20;
                  } else {
                     ScrollingBackground.tileMap[col][row] = 21;
                  }
               } else if (map[row + 1][col] == 0 && map[row - 1][col] != 0) {
                  if (map[row][col - 1] != 0) {
                     ScrollingBackground.tileMap[col][row] = 17;
                  } else if (map[row][col + 1] != 0) {
                     ScrollingBackground.tileMap[col][row] = 18;
                  } else {
                     ScrollingBackground.tileMap[col][row] = 22;
                  }
               }
            }
         }
      }

      // outer wall corners
      for(int row = 1; row < map.length - 1; ++row) {
         for(int col = 1; col < map[0].length - 1; ++col) {
            // A wall whose two neighbours toward one corner are wall, but whose diagonal between
            // them is open, gets corner tile 25 to 28, replacing any edge tile.
            if (map[row][col] == 0) {
               if (map[row][col + 1] == 0 && map[row + 1][col] == 0 && map[row + 1][col + 1] != 0) {
                  ScrollingBackground.tileMap[col][row] = 25;
               } else if (map[row][col - 1] == 0 && map[row + 1][col] == 0 && map[row + 1][col - 1] != 0) {
                  ScrollingBackground.tileMap[col][row] = 26;
               } else if (map[row][col + 1] == 0 && map[row - 1][col] == 0 && map[row - 1][col + 1] != 0) {
                  ScrollingBackground.tileMap[col][row] = 27;
               } else if (map[row][col - 1] == 0 && map[row - 1][col] == 0 && map[row - 1][col - 1] != 0) {
                  ScrollingBackground.tileMap[col][row] = 28;
               }
            }
         }
      }
   }

   /**
    * Reads a mission resource section by section into map and the mission tables, and places the
    * units it lists. It then initialises 30 unit slots and always finishes by building the tile
    * map. Any read error ends loading silently with what was read so far.
    */
   public static final void loadMission(String fileName, int[][] map) {
      try {
         missionStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/MISSIONS_TLV/" + fileName);
         missionData = new DataInputStream(missionStream);
         // An optional 1,3,3,7 header is followed by one skipped byte; && stops reading at the
         // first byte that differs.
         if (missionData.readByte() == 1 && missionData.readByte() == 3 && missionData.readByte() == 3 && missionData.readByte() == 7) {
            missionData.readByte();
         }

         // each section: type byte, length short, data
         missionData.readByte();
         missionData.readShort();
         // Terrain: 4096 bytes, row by row. Codes 2, 3 and 4 become unit cells of kind 0, 1 and 2;
         // code 5 an entry tile; code 10 a marker. A cell past a table's room throws inside its
         // own catch, keeping the map value and dropping the entry.
         if (map != null) {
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

            // Units are placed only after the whole grid is read, so chains can follow neighbours
            // anywhere on it.
            placeUnitCells();
         }

         missionData.readByte();
         // Special points: a byte length, then column and row bytes per point; a length of 0
         // leaves specialPoints null.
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
         // Kind-3 units, two bytes each, with facing -2; tutorial types come from randomInt(6) +
         // 1, others from randomInt(7).
         unitBytes = missionData.readShort();
         for(int offset = 0; offset < unitBytes; offset += 2) {
            readX = missionData.readByte();
            readY = missionData.readByte();
            if (isTutorial) {
               Engine.placeUnit(3, readX, readY, -2, new int[]{GameAssets.randomInt(6) + 1});
            } else {
               Engine.placeUnit(3, readX, readY, -2, new int[]{GameAssets.randomInt(7)});
            }
         }

         missionData.readByte();
         missionData.readShort();
         // One kind-4 unit with facing 2, skipped when its column byte is -1.
         readX = missionData.readByte();
         readY = missionData.readByte();
         if (readX != -1) {
            Engine.placeUnit(4, readX, readY, 2, null);
         }

         missionData.readByte();
         missionData.readShort();
         // Three further one-position sections are read and not kept.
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
         // Limits: one signed byte per entry into missionLimits.
         sectionLength = missionData.readShort();
         for(int index = 0; index < sectionLength; ++index) {
            missionLimits[index] = missionData.readByte();
         }

         missionData.readByte();
         // Triggers: three bytes per record, read while offset < length - 3.
         sectionLength = missionData.readShort();
         int triggerCount = 0;
         for(int offset = 0; offset < sectionLength - 3; offset += 3) {
            triggerData[triggerCount][0] = missionData.readByte();
            triggerData[triggerCount][1] = missionData.readByte();
            triggerData[triggerCount][2] = missionData.readByte();
            ++triggerCount;
         }
         missionData.close();

         // Slots 0 to 29 are initialised after the file is closed.
         for(int unit = 0; unit < 30; ++unit) {
            Engine.initUnit(unit);
         }
      } catch (Exception ignored) {
      }

      // Runs even when loading failed, and always on terrainMap whatever map was passed.
      buildTileMap(terrainMap);
   }

   /**
    * Draws the top border, then its mirror at x 207, the last column of the 208-pixel screen.
    */
   public static final void drawMarineBorder(Graphics graphics) {
      GameAssets.tsmBorderTop.setMirrored(false);
      GameAssets.tsmBorderTop.paint(graphics, 0, 0);
      GameAssets.tsmBorderTop.setMirrored(true);
      GameAssets.tsmBorderTop.paint(graphics, 207, 0);
   }

   public static final void drawGenestealerBorder(Graphics graphics) {
      GameAssets.gsBorderTop.setMirrored(false);
      GameAssets.gsBorderTop.paint(graphics, 0, 0);
      GameAssets.gsBorderTop.setMirrored(true);
      GameAssets.gsBorderTop.paint(graphics, 207, 0);
   }

   /**
    * Shows the focused unit's field 8 as a digit frame, with Engine.reservePoints above it while
    * side 0's reserve is armed. Any exception is swallowed, which stops the drawing at that point.
    */
   public static final void drawUnitInfo(Graphics graphics) {
      try {
         if (inputState == 0 && selectedUnitIndex > -1 && unitSelectedFlag || inputState != 0 && focusIndex > -1) {
            unitFrame = Engine.units[focusIndex][8];
            GameAssets.apcpIcons.setFrame(0);
            GameAssets.apcpIcons.paint(graphics, 200, 200);
            GameAssets.scoreFont.setFrame(unitFrame);
            GameAssets.scoreFont.paint(graphics, 188, 183);
            if (Engine.reserveArmed && turnSide == 0) {
               GameAssets.apcpIcons.setFrame(1);
               GameAssets.apcpIcons.paint(graphics, 200, 176);
               GameAssets.scoreFont.setFrame(Engine.reservePoints);
               GameAssets.scoreFont.paint(graphics, 188, 159);
            }
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Serialises the mission into saveBuffer. Order: an opening-turn byte; turnSide, turnNumber,
    * killCount, moveCount and reinforceCount as 4-byte ints; objective and capture bytes; 20 limit
    * ints ending at offset 103; a special-points marker with count and values; every unit field;
    * code-6 tiles, then Engine.openedDoors, as column,row byte pairs each list ended by -1,-1;
    * effect cells as byte triples.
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
         for(int index = 0; index < missionLimits.length; ++index) {
            writeInt(missionLimits[index], savePos);
            savePos += 4;
         }

         // With no points the 0 marker is followed directly by the unit data; otherwise the count
         // byte sits between the marker and the values.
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

         for(int unit = 0; unit < Engine.units.length; ++unit) {
            for(int field = 0; field < Engine.units[0].length; ++field) {
               writeInt(Engine.units[unit][field], savePos);
               savePos += 4;
            }
         }

         // Code-6 cells are recorded so loading can restore them; positions fit in a byte because
         // the map is 64 wide.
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
         for(int door = 0; door < Engine.openedDoorCount; ++door) {
            saveBuffer[savePos] = (byte)Engine.openedDoors[door][0];
            ++savePos;
            saveBuffer[savePos] = (byte)Engine.openedDoors[door][1];
            ++savePos;
         }

         saveBuffer[savePos] = -1;
         ++savePos;
         saveBuffer[savePos] = -1;
         ++savePos;
         // Effect values are cut down to one byte each.
         for(int cell = 0; cell < Engine.effectCells.length; ++cell) {
            saveBuffer[savePos] = (byte)Engine.effectCells[cell][0];
            ++savePos;
            saveBuffer[savePos] = (byte)Engine.effectCells[cell][1];
            ++savePos;
            saveBuffer[savePos] = (byte)Engine.effectCells[cell][2];
            ++savePos;
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Records which side setup the save belongs to, then writes the whole buffer as record 1 of the
    * store, creating the store on first use.
    */
   public static final void storeProgress() {
      try {
         if (secondSideSelected) {
            extrasUnlocked = true;
            gameCompleted = false;
         } else if (firstSideSelected) {
            extrasUnlocked = false;
            gameCompleted = false;
         } else {
            gameCompleted = true;
         }

         saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", true);
         // An empty store gets its first record, which has id 1; later saves overwrite record 1.
         if (saveStore.getNumRecords() == 0) {
            saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
         } else {
            saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
         }
         saveStore.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Reads record 1 back into saveBuffer and restores fields in the order saveStateToBuffer wrote
    * them; it does nothing when the store holds no records. Any error, such as a missing store,
    * stops it silently at that point.
    */
   public static final void loadFromRecordStore() {
      try {
         saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", false);
         if (saveStore.getNumRecords() == 0) {
            saveStore.closeRecordStore();
            return;
         }

         saveStore.getRecord(1, saveBuffer, 0);
         saveStore.closeRecordStore();
         savePos = 0;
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
            ++savePos;
         }

         for(int unit = 0; unit < Engine.units.length; ++unit) {
            for(int field = 0; field < Engine.units[0].length; ++field) {
               Engine.units[unit][field] = readInt(savePos);
               savePos += 4;
            }
         }

         cellX = saveBuffer[savePos];
         ++savePos;
         cellY = saveBuffer[savePos];
         ++savePos;
         // Code-6 cells get their terrain back, plus the tile buildTileMap would choose from their
         // left neighbour.
         while(cellX != -1) {
            terrainMap[cellY][cellX] = 6;
            if (terrainMap[cellY][cellX - 1] == 0) {
               ScrollingBackground.tileMap[cellX][cellY] = 6;
            } else {
               ScrollingBackground.tileMap[cellX][cellY] = 8;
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
         Engine.openedDoorCount = 0;
         // Engine.openedDoors entries are rebuilt, and their cells become floor code 1 with tile
         // 9.
         while(cellX != -1) {
            Engine.openedDoors[Engine.openedDoorCount][0] = cellX;
            Engine.openedDoors[Engine.openedDoorCount][1] = cellY;
            ++Engine.openedDoorCount;
            terrainMap[cellY][cellX] = 1;
            ScrollingBackground.tileMap[cellX][cellY] = 9;
            cellX = saveBuffer[savePos];
            ++savePos;
            cellY = saveBuffer[savePos];
            ++savePos;
         }

         // Effect values come back as signed bytes.
         for(int cell = 0; cell < Engine.effectCells.length; ++cell) {
            Engine.effectCells[cell][0] = saveBuffer[savePos];
            ++savePos;
            Engine.effectCells[cell][1] = saveBuffer[savePos];
            ++savePos;
            Engine.effectCells[cell][2] = saveBuffer[savePos];
            ++savePos;
         }
      } catch (Exception ignored) {
      }
   }

   // little-endian
   private static void writeInt(int value, int offset) {
      // For example, 300 is stored as 44, 1, 0, 0.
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
    * Bytes are signed, so each negative one gets 256 added to bring it into 0..255 before
    * reassembly. -1 written as four 0xFF bytes comes back as -1 because the top byte's shift
    * wraps. An offset past the buffer returns 0.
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
      // Field 3 is the placed flag.
      for(int cell = 0; cell < unitCellCount; ++cell) {
         unitCells[cell][3] = 0;
      }

      // Each pass places the first unplaced kind-2 cell, then repeatedly the first unplaced cell
      // in table order that is orthogonally next to the last one placed. A line of cells is
      // therefore placed in path order from its kind-2 end; for example, (5,7) kind 2, (5,6) kind
      // 1, (5,5) kind 0 go in that order. Passes stop when no kind-2 cell is left.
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
            Engine.placeUnit(1, unitCells[cell][1], unitCells[cell][2], -2, new int[]{unitCells[cell][0]});
            break;
         }

         if (found) {
            boolean chained = true;
            while(chained) {
               chained = false;
               for(int next = 0; next < unitCellCount; ++next) {
                  if (unitCells[next][3] == 0 && (Math.abs(unitCells[next][1] - lastX) == 1 && unitCells[next][2] == lastY || Math.abs(unitCells[next][2] - lastY) == 1 && unitCells[next][1] == lastX)) {
                     chained = true;
                     unitCells[next][3] = 1;
                     lastX = unitCells[next][1];
                     lastY = unitCells[next][2];
                     Engine.placeUnit(1, unitCells[next][1], unitCells[next][2], -2, new int[]{unitCells[next][0]});
                     break;
                  }
               }
            }
         }
      }

      // Cells no chain reached are placed last, in table order; each cell's kind becomes the
      // unit's type value.
      for(int cell = 0; cell < unitCellCount; ++cell) {
         if (unitCells[cell][3] == 0) {
            Engine.placeUnit(1, unitCells[cell][1], unitCells[cell][2], -2, new int[]{unitCells[cell][0]});
         }
      }
   }
}
