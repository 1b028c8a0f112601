/*
 * Static state and helpers shared by the game: a bounded random number source, eased scrolling of
 * a view toward a target, a loader that does one numbered step per call, word wrapping into lines
 * of a pixel width, outlined and centred text drawing, a scrolling text list, and soft key
 * handling that can swap the two keys. loadStep is called repeatedly until it returns true; it
 * opens the language stream at step 30, and every later step reads strings from it in file order.
 * wrapTextToWidth writes its result to wrappedLines, which wrapText returns and drawScrollList
 * draws. Input flags are cleared as they are consumed, so each press acts once.
 */
package com.melnobex.SpaceHulk;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so callers share one copy of each field, and the loading, wrapping and
 * scrolling state persists between calls.
 */
public final class GameUtils {

     // When true, the left and right soft keys trade places
     public static boolean softKeysSwapped = false;
     /**
      * Used here only as an object whose class loads bundled resources such as the language file.
      */
     public static Resources resourceHolder = new Resources();
     public static TextHolder textHolder = new TextHolder();
     /**
      * Handles returned by textHolder.createEffect in load step 17; they stay 0 until that step
      * runs.
      */
     public static int effectRed;
     public static int effectBlue;
     public static int effectYellow;
     public static int effectGreen;
     public static int effectOrange;
     public static DirectGraphics directGraphics;
     /**
      * Current scroll position; updateScroll moves it toward targetScrollX and targetScrollY and
      * never leaves it below 0.
      */
     public static int scrollX = 0;
     public static int scrollY = 0;
     /**
      * Filled with three sprites in load step 64.
      */
     public static Sprite[] marineIcons = new Sprite[3];
     public static Sprite alienIcon;
     public static Sprite blipIcon;
     public static Sprite spriteFlash;
     public static Image backgroundImage;
     public static Sprite catIcon;
     /**
      * Pending key flags; drawScrollList clears keyUp and keyDown when it acts on them, and the
      * consume methods below clear the soft key flags.
      */
     static boolean keyLeft;
     static boolean keyRight;
     static boolean keyUp;
     static boolean keyDown;
     static boolean keyFire;
     static boolean key0;
     static boolean key1;
     static boolean key2;
     static boolean key3;
     static boolean key4;
     static boolean key6;
     static boolean key7;
     static boolean key8;
     static boolean key9;
     static boolean keyBack;
     static boolean leftSoftKey;
     static boolean rightSoftKey;
     static boolean keyStar;
     static boolean keyPound;
     /**
      * Result of the latest wrapTextToWidth call. Each call allocates a new array, so an array
      * returned earlier by wrapText keeps its lines after the next wrap.
      */
     public static String[] wrappedLines;
     public static boolean musicOn = true;
     public static boolean sfxOn = true;
     /**
      * Seeded from the clock with some extra bits set by a fixed mask, so the sequence differs
      * between runs.
      */
     static Random random = new Random(System.currentTimeMillis() | 0xface0ffL);
     /**
      * A target of -1 or less means no scroll is in progress on that axis; updateScroll resets it
      * to -1 on arrival. The step and distance fields hold the last values it computed.
      */
     public static int targetScrollX;
     public static int scrollStepX;
     public static int scrollDistX;
     public static int targetScrollY;
     public static int scrollStepY;
     public static int scrollDistY;
     /**
      * Number of the next load step. Steps with no case in loadStep do nothing but still take one
      * call, and some cases jump the number forward.
      */
     public static int loadStepIndex = 0;
     public static boolean loadError = false;
     /**
      * Set while a step runs, so a reentrant call returns false without running or skipping a
      * step.
      */
     private static boolean loadingBusy = false;
     public static InputStream langStream;
     public static DataInputStream langReader;
     /**
      * Makes step 51 build aboutText only on its first run.
      */
     public static boolean nameLoaded = false;
     /**
      * Working values of the text drawing loops, kept in static fields; charIndex is the direction
      * index in drawOutlinedText.
      */
     public static int lineHeight;
     public static int linePadding = 2;
     public static int textY;
     public static int lineIndex;
     public static int charIndex;
     /**
      * Vertical band of the scroll list in pixels; drawScrollListBounded replaces these, and the
      * new values stay for later drawScrollList calls.
      */
     public static int clipTop = 40;
     public static int clipBottom = 104;
     public static int scrollDrawY;
     /**
      * Screen y of the first wrapped line; it starts at clipTop and goes down toward a negative
      * limit as the list scrolls.
      */
     public static int scrollOffset;
     public static int lastScrollOffset;
     public static boolean canScrollDown;
     public static boolean canScrollUp;
     public static int visibleLines;
     /**
      * When set, the next drawScrollList call clears the screen and redraws only if the offset
      * moved; otherwise it draws nothing that frame.
      */
     public static boolean scrollDirty;
     public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
     /**
      * Thirteen labels read in load step 40 and indexed by drawSoftKeys.
      */
     public static String[] softKeyLabels;
     /**
      * One-pixel offsets to the eight neighbours: four diagonals, then up, down, left and right.
      */
     private static int[][] directionOffsets = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
     /**
      * Scan state of wrapTextToWidth, reset at the start of each call.
      */
     private static int wrapIndex;
     private static int lastSpaceIndex;
     private static int lineStart;
     private static boolean wrapDone = false;
     private static boolean lineBreakFlag;
     private static boolean forceBreak;
     /**
      * Break list built by wrapTextToWidth: start and end index pairs, with -5 meaning hyphenate
      * the previous line and -1 ending the list. Filling all 400 slots throws, which the method
      * turns into the ERROR result.
      */
     private static int[] breakPositions = new int[400];
     private static int breakCount;
     private static int lineCount;

     // Returns a random value in [0, bound), or 0 when bound is 0
     public static final int nextRandom(int bound) {
          if (bound == 0) {
               return 0;
          }
          int value;
          // nextInt may be negative, and so may the remainder; adding bound moves it into range.
          // For example, -7 % 5 gives -2, which becomes 3.
          if ((value = random.nextInt() % bound) < 0) {
               value += bound;
          }
          return value;
     }

     // Move the scroll position towards its target; larger distances take larger steps
     public static final void updateScroll() {
          // Each axis moves by a step chosen from the remaining distance, and a step that moves is
          // never larger than that distance, so the position lands exactly on the target. For
          // example, from 0 to 50 the steps are 12, 10, 10, 8, 6, 2, 1 and 1, arriving after eight
          // calls.
          if (targetScrollX > -1) {
               scrollDistX = Math.abs(scrollX - targetScrollX);
               if (scrollDistX > 112) {
                    scrollStepX = 28;
               } else if (scrollDistX > 96) {
                    scrollStepX = 20;
               } else if (scrollDistX > 80) {
                    scrollStepX = 16;
               } else if (scrollDistX > 64) {
                    scrollStepX = 14;
               } else if (scrollDistX > 48) {
                    scrollStepX = 12;
               } else if (scrollDistX > 24) {
                    scrollStepX = 10;
               } else if (scrollDistX > 16) {
                    scrollStepX = 8;
               } else if (scrollDistX > 8) {
                    scrollStepX = 6;
               } else if (scrollDistX > 4) {
                    scrollStepX = 4;
               } else if (scrollDistX > 2) {
                    scrollStepX = 2;
               } else {
                    scrollStepX = 1;
               }
               if (scrollX > targetScrollX) {
                    scrollX -= scrollStepX;
               } else if (scrollX < targetScrollX) {
                    scrollX += scrollStepX;
               }
               if (scrollX < 0) {
                    scrollX = 0;
               }
               // Clearing the target stops further updates on this axis until a new target is set.
               if (scrollX == targetScrollX) {
                    targetScrollX = -1;
               }
          }
          // Same easing on the vertical axis.
          if (targetScrollY > -1) {
               scrollDistY = Math.abs(scrollY - targetScrollY);
               if (scrollDistY > 112) {
                    scrollStepY = 28;
               } else if (scrollDistY > 96) {
                    scrollStepY = 20;
               } else if (scrollDistY > 80) {
                    scrollStepY = 16;
               } else if (scrollDistY > 64) {
                    scrollStepY = 14;
               } else if (scrollDistY > 48) {
                    scrollStepY = 12;
               } else if (scrollDistY > 24) {
                    scrollStepY = 10;
               } else if (scrollDistY > 16) {
                    scrollStepY = 8;
               } else if (scrollDistY > 8) {
                    scrollStepY = 6;
               } else if (scrollDistY > 4) {
                    scrollStepY = 4;
               } else if (scrollDistY > 2) {
                    scrollStepY = 2;
               } else {
                    scrollStepY = 1;
               }
               if (scrollY > targetScrollY) {
                    scrollY -= scrollStepY;
               } else if (scrollY < targetScrollY) {
                    scrollY += scrollStepY;
               }
               if (scrollY < 0) {
                    scrollY = 0;
               }
               if (scrollY == targetScrollY) {
                    targetScrollY = -1;
               }
          }
     }

     // Load assets and texts one step per call; returns true once loading is finished
     public static final boolean loadStep() {
          // Guards against a call arriving while a step is still running; the flag is cleared on
          // every exit path, including the early return at step 50.
          if(loadingBusy) {
               return false;
          }
          loadingBusy = true;
          try {
               // Each call runs at most one case and then advances loadStepIndex by one at the
               // end.
               switch (loadStepIndex) {
               case 1:
                    Board.initialize();
                    break;
               case 8:
                    alienIcon = new Sprite("/s4.png", 1, 1, 24, 24, 12, 12);
                    break;
               case 15:
                    // blipIcon must exist before step 51, which measures its frame width.
                    blipIcon = new Sprite("/s5.png", 1, 1, 24, 24, 12, 12);
                    break;
               case 17:
                    effectRed = textHolder.createEffect(3, 4, 5, 50, 153, 42, 253, 70, 0, 137, 10);
                    effectBlue = textHolder.createEffect(3, 4, 5, 50, 220, 220, 255, 75, 75, 100, 10);
                    effectOrange = textHolder.createEffect(3, 1, 4, 1, 255, 50, 50, 75, 75, 0, 10);
                    textHolder.createEffect(3, 4, 9, 3, 255, 0, 0, 255, 255, 0, 10);
                    effectYellow = textHolder.createEffect(3, 0, 9, 3, 153, 42, 253, 0, 20, 40, 10);
                    effectGreen = textHolder.createEffect(3, 0, 9, 3, 150, 25, 25, 50, 10, 10, 10);
                    textHolder.createEffect(3, 0, 5, 2, 200, 200, 200, 100, 50, 0, 10);
                    break;
               case 30:
                    try {
                         // Opens the file for the selected language code; if that throws, the
                         // English file is opened instead. langReader then stays open across calls
                         // until step 99 closes it.
                         langStream = resourceHolder.getClass().getResourceAsStream("/lang/" + Navigator.languageCodes[Navigator.languageIndex] + ".lng");
                         new InputStreamReader(langStream);
                         langReader = new DataInputStream(langStream);
                    } catch (Exception _ex) {
                         langStream = resourceHolder.getClass().getResourceAsStream("/lang/en.lng");
                         new InputStreamReader(langStream);
                         langReader = new DataInputStream(langStream);
                    }
                    System.gc();
                    // Set to 34 so the increment at the end makes the next call run step 35.
                    loadStepIndex = 34;
                    break;
               case 35:
                    // Reads seventeen strings: after an empty first entry, groups of six, two,
                    // one, five and three wrapped texts. Adding or moving a read shifts every
                    // later text.
                    Resources.menuTexts = (new String[][][]{
                              {
                                   {""},
                                   wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF())
                              }, {
                                   wrapText(langReader.readUTF()), wrapText(langReader.readUTF())
                              }, {
                                   wrapText(langReader.readUTF())
                              }, {
                                   wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF())
                              }, {
                                   wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF())
                              }
                         });
                    // Jumps so the next call runs step 40.
                    loadStepIndex = 39;
                    break;
               case 40:
                    // Reads sixteen strings: two difficulty names, thirteen soft key labels and
                    // the quit question.
                    Resources.difficultyNames = new String[]{
                         langReader.readUTF(), langReader.readUTF()
                    };
                    softKeyLabels = (new String[]{
                              langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF()
                              , langReader.readUTF()
                         });
                    Resources.quitQuestion = wrapText(langReader.readUTF());
                    break;
               case 43:
                    Resources.rulesText = wrapText(langReader.readUTF());
                    Resources.controlsText = wrapText(langReader.readUTF());
                    break;
               case 50:
                    // Holds at step 50 until the current state has lasted its minimum time;
                    // returning before the increment keeps loadStepIndex at 50, so the next call
                    // checks again.
                    if(System.currentTimeMillis() - Navigator.stateStartTime < Navigator.minStateDuration) {
                         loadingBusy = false;
                         return false;
                    } else {
                         // Once the time has passed, switches the screen and continues loading
                         // from step 51.
                         Navigator.screenId = 2;
                         System.gc();
                         break;
                    }

               case 51:
                    if(!nameLoaded) {
                         // Reads the about text once, with the version appended.
                         Resources.aboutText = wrapText((new StringBuffer()).append(langReader.readUTF()).append(SpaceHulkMidlet.version).toString());
                         nameLoaded = true;
                    }
                    GameLogic.message = langReader.readUTF();
                    // Wrapped narrower than the 128-pixel screen by the blip frame width plus 4
                    // pixels, for example 100 pixels if the frame is 24 wide.
                    GameLogic.reinforceLines = wrapText(langReader.readUTF(), 128 - blipIcon.getFrameWidth() - 4);
                    GameLogic.turnLabel = langReader.readUTF();
                    GameLogic.killsLabel = langReader.readUTF();
                    GameLogic.escapedLabel = langReader.readUTF();
                    break;
               case 52:
                    // Fifteen menu entries, each wrapped to 96 pixels.
                    GameLogic.menuLabels = (new String[][]{
                              wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96)
                              , wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96), wrapText(langReader.readUTF(), 96)
                         });
                    break;
               case 56:
                    GameLogic.hintLines = (new String[][]{
                              wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF())
                         });
                    break;
               case 60:
                    catIcon = new Sprite("/i.png", 2, 1, 12, 12, 0, 0);
                    break;
               case 61:
                    spriteFlash = new Sprite("/f.png", 1, 1, 6, 9, 0, 0);
                    break;
               case 62:
                    backgroundImage = Image.createImage("/d.png");
                    break;
               case 63:
                    // Set here so the tile image exists before loading finishes after step 100.
                    Tileset.tileImage = Image.createImage("/t.png");
                    break;
               case 64:
                    marineIcons[0] = new Sprite("/s1.png", 1, 1, 24, 24, 12, 12);
                    marineIcons[1] = new Sprite("/s2.png", 1, 1, 24, 24, 12, 12);
                    marineIcons[2] = new Sprite("/s3.png", 1, 1, 24, 24, 12, 12);
                    break;
               case 66:
                    GameLogic.missionTitles = new String[]{
                         langReader.readUTF(), langReader.readUTF()
                    };
                    break;
               case 68:
                    GameLogic.missionSubtitles = (new String[][]{
                              {
                                   langReader.readUTF(), langReader.readUTF(), langReader.readUTF()
                              }, {
                                   langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF(), langReader.readUTF()
                              }
                         });
                    break;
               case 70:
                    GameLogic.successBriefing = wrapText(langReader.readUTF(), 120);
                    GameLogic.failureBriefing = wrapText(langReader.readUTF(), 120);
                    GameLogic.marinesWinBriefing = wrapText(langReader.readUTF(), 120);
                    GameLogic.stealersWinBriefing = wrapText(langReader.readUTF(), 120);
                    break;
               case 75:
                    // The four results are not stored; the reads still advance the stream past
                    // these strings before step 78.
                    wrapText(langReader.readUTF(), 120);
                    wrapText(langReader.readUTF(), 120);
                    wrapText(langReader.readUTF(), 120);
                    wrapText(langReader.readUTF(), 120);
                    System.gc();
                    break;
               case 78:
                    // The second entry starts as an empty array and is replaced in step 80 by six
                    // slots, filled one per call over steps 80 to 85.
                    GameLogic.side0Briefings = (new String[][][]{
                              {
                                   wrapText(langReader.readUTF(), 120), wrapText(langReader.readUTF(), 120), wrapText(langReader.readUTF(), 120)
                              }, new String[0][]
                         });
                    break;
               case 80:
                    GameLogic.side0Briefings[1] = new String[6][];
                    GameLogic.side0Briefings[1][0] = wrapText(langReader.readUTF(), 120);
                    break;
               case 81:
                    GameLogic.side0Briefings[1][1] = wrapText(langReader.readUTF(), 120);
                    break;
               case 82:
                    GameLogic.side0Briefings[1][2] = wrapText(langReader.readUTF(), 120);
                    break;
               case 83:
                    GameLogic.side0Briefings[1][3] = wrapText(langReader.readUTF(), 120);
                    break;
               case 84:
                    GameLogic.side0Briefings[1][4] = wrapText(langReader.readUTF(), 120);
                    break;
               case 85:
                    GameLogic.side0Briefings[1][5] = wrapText(langReader.readUTF(), 120);
                    break;
               case 88:
                    // As with side0Briefings, slot 1 is replaced at step 90 and filled one per
                    // call over steps 91 to 96.
                    GameLogic.side1Briefings = (new String[][][]{
                              {wrapText(langReader.readUTF(), 120), wrapText(langReader.readUTF(), 120)}, new String[0][]
                         });
                    break;
               case 90:
                    GameLogic.side1Briefings[1] = new String[6][];
                    break;
               case 91:
                    GameLogic.side1Briefings[1][0] = wrapText(langReader.readUTF(), 120);
                    break;
               case 92:
                    GameLogic.side1Briefings[1][1] = wrapText(langReader.readUTF(), 120);
                    break;
               case 93:
                    GameLogic.side1Briefings[1][2] = wrapText(langReader.readUTF(), 120);
                    break;
               case 94:
                    GameLogic.side1Briefings[1][3] = wrapText(langReader.readUTF(), 120);
                    break;
               case 95:
                    GameLogic.side1Briefings[1][4] = wrapText(langReader.readUTF(), 120);
                    break;
               case 96:
                    GameLogic.side1Briefings[1][5] = wrapText(langReader.readUTF(), 120);
                    break;
               case 97:
                    GameLogic.actionPointsLabel = langReader.readUTF();
                    break;
               case 98:
                    GameLogic.commandPointsLabel = langReader.readUTF();
                    break;
               case 99:
                    // All strings have been read by now; the reader is closed and the startup
                    // asset references dropped before the gc call.
                    langReader.close();
                    Navigator.startupAsset1 = null;
                    Navigator.startupAsset2 = null;
                    Navigator.startupAsset3 = null;
                    System.gc();
                    break;
               }
          } catch (Exception _ex) {
               // A failure in a step only sets loadError; loading still advances to the next step,
               // so fields set by the failed step may stay null.
               loadError = true;
          }
          loadingBusy = false;
          // The call that runs step 100, which has no case, pushes the index past 100 and finishes
          // loading: it picks the side grid, switches to screen 3 and returns true.
          if(++loadStepIndex > 100) {
               GameLogic.selectSideGrid();
               Navigator.screenId = 3;
               return true;
          } else {
               return false;
          }
     }

     // Wrap text to the default width
     public static final String[] wrapText(String text) {
          // 122 pixels is the default width; the returned array is wrappedLines itself, not a
          // copy.
          wrapTextToWidth(text, 122, Resources.defaultFont);
          return wrappedLines;
     }

     // Wrap text to specified pixel width
     public static final String[] wrapText(String text, int width) {
          wrapTextToWidth(text, width, Resources.defaultFont);
          return wrappedLines;
     }

     // Draw lines of text centered at x, vertically centered around centerY
     public static final void drawCenteredLines(Graphics graphics, String[] lines, Font font, int x, int centerY, int color) {
          if (font == null) {
               font = Resources.defaultFont;
          }
          // The font here only sets the line spacing; graphics draws with whatever font it already
          // has.
          lineHeight = font.getHeight() + linePadding;
          // Starts half the block height above centerY. For example, three lines of a 12-pixel
          // font give a 14-pixel step and a 42-pixel block, so around centerY 64 the lines start
          // at 43, 57 and 71.
          textY = centerY - (lineHeight * lines.length >> 1);
          graphics.setColor(color);
          for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
               graphics.drawString(lines[lineIndex], x, textY, Graphics.TOP | Graphics.HCENTER);
               textY += lineHeight;
          }

     }

     // Draw each line with an outline, one below the other starting at y
     public static final void drawOutlinedLines(Graphics graphics, String[] lines, Font font, int x, int y, int anchor, int textColor, int outlineColor) {
          for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
               // font must not be null here, because its height is read before drawOutlinedText
               // would swap in the default font; lines are the font height plus 2 pixels apart.
               drawOutlinedText(graphics, lines[lineIdx], font, x, y + lineIdx * (font.getHeight() + 2), anchor, textColor, outlineColor);
          }
     }

     // Draw text with 8-direction outline then main text
     public static final void drawOutlinedText(Graphics graphics, String text, Font font, int x, int y, int anchor, int textColor, int outlineColor) {
          if (font == null) {
               font = Resources.defaultFont;
          }
          graphics.setFont(font);
          graphics.setColor(outlineColor);
          // The eight offset copies in outlineColor form a one-pixel border, and the text drawn
          // last in textColor covers their middle.
          for (charIndex = 0; charIndex < directionOffsets.length; charIndex++) {
               graphics.drawString(text, x + directionOffsets[charIndex][0], y + directionOffsets[charIndex][1], anchor);
          }

          graphics.setColor(textColor);
          graphics.drawString(text, x, y, anchor);
     }

     // Draw the scrollable text list within the given vertical bounds
     public static final void drawScrollListBounded(Graphics graphics, boolean reset, int top, int bottom) {
          clipTop = top;
          clipBottom = bottom;
          drawScrollList(graphics, reset);
     }

     // Draw the wrapped lines as a scrollable list
     public static final void drawScrollList(Graphics graphics, boolean reset) {
          // A reset call only puts the first line at clipTop and sets lastScrollOffset to -10, so
          // the next dirty draw normally repaints, then returns without drawing.
          if (reset) {
               scrollOffset = clipTop;
               lastScrollOffset = -10;
               return;
          }

          graphics.setFont(Resources.defaultFont);
          try {
               // Number of whole lines in the band; with the default 64-pixel band and a 12-pixel
               // font, each step is 14 pixels and 4 lines fit.
               visibleLines = (clipBottom - clipTop) / (Resources.defaultFont.getHeight() + 2);
               if (wrappedLines.length > visibleLines) {
                    // Each press moves the list by one line and clears its flag; up raises the
                    // offset to show earlier lines, down lowers it.
                    if (keyUp) {
                         keyUp = false;
                         scrollOffset += Resources.defaultFont.getHeight() + 2;
                    }
                    if (keyDown) {
                         keyDown = false;
                         scrollOffset -= Resources.defaultFont.getHeight() + 2;
                    }
                    canScrollDown = true;
                    canScrollUp = true;
                    // Clamps the offset between clipTop and clipTop minus one step per hidden
                    // line. With 10 lines, 4 visible and 14-pixel steps, it ranges from clipTop
                    // down to clipTop - 84, and each end clears the matching arrow flag.
                    if (scrollOffset >= clipTop) {
                         scrollOffset = clipTop;
                         canScrollDown = false;
                    } else if (scrollOffset <= clipTop - (Resources.defaultFont.getHeight() + 2) * (wrappedLines.length - visibleLines)) {
                         scrollOffset = clipTop - (Resources.defaultFont.getHeight() + 2) * (wrappedLines.length - visibleLines);
                         canScrollUp = false;
                    } else if (scrollOffset >= clipTop && scrollOffset <= clipTop - (Resources.defaultFont.getHeight() + 2) * (wrappedLines.length - visibleLines)) {
                         canScrollDown = false;
                         canScrollUp = false;
                    }
               } else {
                    canScrollDown = false;
                    canScrollUp = false;
               }
               scrollDrawY = scrollOffset;
               if (scrollDirty) {
                    scrollDirty = false;
                    if (scrollOffset != lastScrollOffset) {
                         lastScrollOffset = scrollOffset;
                         // The clear fills the whole 128 by 128 screen with the colour currently
                         // set on graphics.
                         graphics.fillRect(0, 0, 128, 128);
                    } else {
                         return;
                    }
               }
               // Clipping to the band hides the parts of lines that stick out past its edges.
               graphics.setClip(0, clipTop, 128, clipBottom - clipTop);
               for (int i = 0; i < wrappedLines.length; i++) {
                    // A line is drawn if its top is less than 20 pixels above the band and above
                    // the band's bottom, so lines cut by the top edge still show; the loop stops
                    // once the position passes the bottom.
                    if (scrollDrawY > clipTop - 20 && scrollDrawY < clipBottom) {
                         graphics.setColor(0xccccdd);
                         graphics.drawString(wrappedLines[i], 64, scrollDrawY, Graphics.TOP | Graphics.HCENTER);
                    }
                    scrollDrawY += Resources.defaultFont.getHeight() + 2;
                    if (scrollDrawY > clipBottom) {
                         break;
                    }
               }

               // The arrows sit below the band at the bottom edge of the screen, so the full clip
               // is restored first.
               graphics.setClip(0, 0, 128, 128);
               graphics.setColor(0xcccc00);
               if (canScrollUp) {
                    graphics.drawLine(55, 118, 59, 127);
                    graphics.drawLine(59, 127, 64, 118);
               }
               if (canScrollDown) {
                    graphics.drawLine(64, 127, 69, 118);
                    graphics.drawLine(69, 118, 73, 127);
               }
          } catch (Exception _ex) {
          }
          // Any exception, such as wrappedLines being null, ends drawing for this frame, and the
          // full clip is still restored here.
          graphics.setClip(0, 0, 128, 128);
     }

     // Word-wrap text to pixel width; '^' forces a line break, long words are hyphenated
     public static final void wrapTextToWidth(String text, int width, Font font) {
          try {
               // A first pass scans characters and records break positions; a second pass cuts the
               // lines. An empty text makes the first substring throw, giving the single line
               // ERROR.
               wrapIndex = 0;
               lastSpaceIndex = 0;
               lineStart = 0;
               wrapDone = false;
               lineCount = 0;
               breakCount = 0;
               while (!wrapDone) {
                    // A space records a possible break point and is passed over; a space in the
                    // last position is measured like any other character instead.
                    if (text.substring(wrapIndex, wrapIndex + 1).equals(" ") && wrapIndex + 1 < text.length()) {
                         lastSpaceIndex = wrapIndex++;
                    } else if (text.substring(wrapIndex, wrapIndex + 1).equals("^")) {
                         lastSpaceIndex = wrapIndex;
                         forceBreak = true;
                    } else if (font.stringWidth(text.substring(lineStart, wrapIndex)) < width) {
                         if (wrapIndex + 1 < text.length()) {
                              wrapIndex++;
                         } else {
                              lineBreakFlag = true;
                              wrapDone = true;
                         }
                    } else {
                         lineBreakFlag = true;
                    }
                    // Each break stores the line's start, then its end.
                    if (lineBreakFlag || forceBreak) {
                         breakPositions[breakCount++] = lineStart;
                         lineCount++;
                         // Caret case: the line ends before the caret and the next starts after
                         // it. For example, "AB^CD" with enough width gives the list 0, 2, 3, 5,
                         // -1, which yields AB and CD.
                         if (forceBreak) {
                              breakPositions[breakCount++] = wrapIndex;
                              if (wrapIndex + 1 < text.length()) {
                                   wrapIndex++;
                              }
                              forceBreak = false;
                              lineStart = wrapIndex;
                         } else if (wrapDone) {
                              breakPositions[breakCount++] = wrapIndex + 1;
                              breakPositions[breakCount++] = -1;
                         } else if (lastSpaceIndex <= lineStart) {
                              breakPositions[breakCount++] = wrapIndex;
                              breakPositions[breakCount++] = -5;
                              lineStart = wrapIndex;
                         } else {
                              breakPositions[breakCount++] = lastSpaceIndex;
                              lineStart = lastSpaceIndex;
                         }
                         lineBreakFlag = false;
                    }
               }

               wrappedLines = new String[lineCount];
               lineCount = 0;
               breakCount = 0;
               wrapDone = false;
               // Second pass: lineCount and breakCount are reused as write and read positions,
               // walking pairs until -1.
               while (breakPositions[breakCount] != -1) {
                    // A -5 adds a hyphen to the line just written and takes one slot; a pair takes
                    // two.
                    if (breakPositions[breakCount] == -5) {
                         StringBuffer buffer = new StringBuffer();
                         String[] lines = wrappedLines;
                         int last = lineCount - 1;
                         lines[last] = buffer.append(lines[last]).append("-").toString();
                         breakCount++;
                    } else {
                         wrappedLines[lineCount++] = text.substring(breakPositions[breakCount], breakPositions[breakCount + 1]).trim();
                         breakCount += 2;
                    }
               }
          } catch (Exception _ex) {
               wrappedLines = new String[]{
                    "ERROR"
               };
          }
     }

     // Draw left and right soft key labels
     public static final void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
          // A key index of -1 draws no label; other values index softKeyLabels. Anchors 0x24 and
          // 0x28 are LEFT or RIGHT combined with BOTTOM, placing the labels in the bottom corners
          // at x 2 and 126.
          if (softKeysSwapped) {
               // Swapped: leftKey on right, rightKey on left
               if (rightKey != -1) {
                    drawOutlinedText(graphics, softKeyLabels[rightKey], smallFont, 2, 126, 0x24, 0x9999ff, 68);
               }
               if (leftKey != -1) {
                    drawOutlinedText(graphics, softKeyLabels[leftKey], smallFont, 126, 126, 0x28, 0x9999ff, 68);
               }
          } else {
               // Default: leftKey on left, rightKey on right
               if (rightKey != -1) {
                    drawOutlinedText(graphics, softKeyLabels[rightKey], smallFont, 126, 126, 0x28, 0x9999ff, 68);
               }
               if (leftKey != -1) {
                    drawOutlinedText(graphics, softKeyLabels[leftKey], smallFont, 2, 126, 0x24, 0x9999ff, 68);
               }
          }
     }

     // Check and consume pending soft key flags
     public static final boolean consumeLeftSoftKey() {
          // Reports the physical left key whatever softKeysSwapped holds, unlike consumeSelectKey
          // and consumeBackKey; a true result clears the flag, so the next call returns false
          // until the flag is set again.
          if(leftSoftKey) {
               leftSoftKey = false;
               return true;
          }
          return false;
     }

     /**
      * Same as consumeLeftSoftKey, for the physical right soft key.
      */
     public static final boolean consumeRightSoftKey() {
          if(rightSoftKey) {
               rightSoftKey = false;
               return true;
          }
          return false;
     }

     // The select key: the left soft key when swapped, otherwise the right one
     public static final boolean consumeSelectKey() {
          // Only the flag of the key in the select role is cleared; the other soft key stays
          // pending for consumeBackKey.
          if(softKeysSwapped) {
               if(leftSoftKey) { leftSoftKey = false; return true; }
          } else {
               if(rightSoftKey) { rightSoftKey = false; return true; }
          }
          return false;
     }

     // The back key: the right soft key when swapped, otherwise the left one
     public static final boolean consumeBackKey() {
          if(softKeysSwapped) {
               if(rightSoftKey) { rightSoftKey = false; return true; }
          } else {
               if(leftSoftKey) { leftSoftKey = false; return true; }
          }
          return false;
     }
}
