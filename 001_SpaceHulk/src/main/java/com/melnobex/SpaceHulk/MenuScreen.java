/*
 * Drives a menu system of numbered screens: it draws the current one every frame, moves between
 * screens on key events, and stores game and settings data in two record stores. render picks
 * soft-key labels and a layout from the static screen value. The layout is a centred label menu
 * with a rippling colour ramp, a clipped text list with a scroll bar, or a text crawl that moves
 * up by itself. keyUp and keyDown move the cursor or the scroll offset, and select and goBack
 * change screen and selectedIndex. openSettings enters screen 3 with busy set until play resumes.
 * saveSlot and loadSlot must keep the same byte order for each slot.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {

    // Shared font used by all menu and credits screens.
    public static Font font = Font.getFont(0, 1, 8);
    /**
     * Current screen id that render, select, goBack and the cursor methods all switch on; a new
     * screen needs matching cases in each of them.
     */
    public static int screen;
    /**
     * Cursor row. On label menus row 0 is a title and the cursor stays at 1 or above. On screens
     * 100 and 200 render rebuilds it every frame as the first visible line.
     */
    public static int selectedIndex;
    /**
     * True while a text list is shown; it turns keyUp and keyDown into scrolling and enables the
     * scroll bar in render.
     */
    public static boolean inList;
    /**
     * Y of the first drawn text line; keys move it 4 px at a time and the crawl screens lower it
     * by 1 each frame.
     */
    private static int scrollY;
    /**
     * Set by render once a list screen has been drawn; it hides the splash logo and stops the
     * cursor methods from changing selectedIndex in lists.
     */
    private static boolean scrolled;
    /**
     * Set by openSettings while the menu is opened over play. While set, render does not restart
     * music and the music option does not start or stop it. Cleared on resume, on return to the
     * main menu and in beginGame.
     */
    public static boolean busy = false;
    /**
     * Screen and row that goBack restores when leaving options screen 1, set by the menu that
     * opened it (main menu row 3 or screen 3 row 2).
     */
    int returnScreen;
    int returnIndex;
    /**
     * Row of screen 4 that opened list screen 100, restored by goBack.
     */
    int listCursor;
    /**
     * Running y of the next label row while the label menu is drawn.
     */
    int labelY;
    /**
     * Number of scroll positions for the bar: line count minus (visibleRows - 1), or -1 when no
     * line array is set.
     */
    private int itemCount;
    /**
     * Scroll bar length, recomputed as segmentHeight times itemCount so it is a whole multiple of
     * one segment.
     */
    private int barHeight = 64;
    private int segmentHeight;
    /**
     * Text viewport: lists are clipped to y 24..196, a 172 px band.
     */
    private int topMargin = 24;
    private int bottomMargin = 196;
    /**
     * Vertical centre of the viewport, (172 >> 1) + 24 = 110; the scroll bar is drawn centred on
     * it.
     */
    private int barCenter = (bottomMargin - topMargin >> 1) + topMargin;
    private final int trackHeight = bottomMargin - topMargin;
    int itemY;
    /**
     * Text rows that fit in the viewport, less one, set in the constructor from the font height.
     */
    private int visibleRows;
    /**
     * Per-frame bob of 0 to 3 px and back over 12 frames, added to the scroll arrows' positions.
     */
    int[] arrowOffsets = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
    int arrowFrame = 0;
    /**
     * Scroll bar colours: outer track, bar body and the segment for the current position.
     */
    public static int trackColor = 0x666677;
    public static int barColor = 0x9999AA;
    public static int highlightColor = 0xCCCCFF;
    /**
     * 29 grey steps from 0x909090 to 0xFFFFFF, 4 per channel, for unselected labels.
     * selectedGradient is the same ramp in yellow and must keep the same length, because one
     * rowGradient indexes both.
     */
    private int[] normalGradient = {
        0x909090, 0x949494, 0x989898, 0x9C9C9C, 0xA0A0A0, 0xA4A4A4, 0xA8A8A8, 0xACACAC,
        0xB0B0B0, 0xB4B4B4, 0xB8B8B8, 0xBCBCBC, 0xC0C0C0, 0xC4C4C4, 0xC8C8C8, 0xCCCCCC,
        0xD0D0D0, 0xD4D4D4, 0xD8D8D8, 0xDCDCDC, 0xE0E0E0, 0xE4E4E4, 0xE8E8E8, 0xECECEC,
        0xF0F0F0, 0xF4F4F4, 0xF8F8F8, 0xFCFCFC, 0xFFFFFF
    };
    private int[] selectedGradient = {
        0x909000, 0x949400, 0x989800, 0x9C9C00, 0xA0A000, 0xA4A400, 0xA8A800, 0xACAC00,
        0xB0B000, 0xB4B400, 0xB8B800, 0xBCBC00, 0xC0C000, 0xC4C400, 0xC8C800, 0xCCCC00,
        0xD0D000, 0xD4D400, 0xD8D800, 0xDCDC00, 0xE0E000, 0xE4E400, 0xE8E800, 0xECEC00,
        0xF0F000, 0xF4F400, 0xF8F800, 0xFCFC00, 0xFFFF00
    };
    /**
     * gradientPos and gradientUp hold the colour step the first label row starts from; they bounce
     * between 0 and 28 and advance every second frame, counted by gradientDelay.
     */
    private int gradientPos = 0;
    private boolean gradientUp = true;
    /**
     * Working copy of the step for the row being drawn, so each lower row sits one step further
     * along and the colours ripple down the menu.
     */
    private int rowGradient = 0;
    private int gradientDelay = 0;
    private boolean rowGradientUp = true;
    /**
     * Loop index and offsets for drawShadowedString: dark copies at (-1,-1) and (+1,+1) under the
     * text.
     */
    private int shadowIndex;
    private int[][] shadowOffsets = {{-1, -1}, {1, 1}};
    /**
     * Cleared by keyUp and keyDown on label menus, by dismiss, and by select on screens without a
     * case; set by show and the constructor.
     */
    public boolean active;
    /**
     * Indexed [screen][row][line], so one row may span several centred lines. Row 0 is a title on
     * screens above 0, and [3][3] and [3][4] also head screens 201 and 205.
     */
    public static String[][][] menuLabels;
    /**
     * Name drawn at the bottom of the options screen for each difficulty value 0 to 2.
     */
    public static String[] difficultyNames;
    /**
     * Line arrays that select puts into GameAssets.wrappedLines for the list and crawl screens.
     */
    public static String[] listOne;
    public static String[] listTwo;
    public static String[] listThree;
    public static String[] storyList;
    public static String[] storyPartTwo;
    public static String[] storyPartThree;
    public static String[] pageList;
    public static String[] scoreList;
    /**
     * Soft-key label ids passed to drawSoftKeyLabels; render resets both to -1 each frame before
     * the screen's case sets them.
     */
    private int leftKey = -1;
    private int rightKey = -1;
    /**
     * Record store handle, opened and closed within each saveSlot or loadSlot call.
     */
    private RecordStore store = null;
    /**
     * Byte cursors into buffer, reset to 0 at the start of each load or save.
     */
    private int readPos;
    private int writePos;
    /**
     * One 256-byte buffer shared by saving and loading; a slot's record must fit in it.
     */
    private byte[] buffer = new byte[256];
    /**
     * Main menu row that led to screen 5 or 6, restored by goBack.
     */
    public static int savedSelection;
    /**
     * GameScreen.phase stored by openSettings and put back on resume, either by row 1 or by goBack
     * on screen 3.
     */
    public static int pendingState;

    public MenuScreen() {
        active = true;
        screen = 0;
        selectedIndex = 1;
        // Example: a 14 px font gives 172 / 14 - 1 = 11 rows.
        visibleRows = (bottomMargin - topMargin) / font.getHeight() - 1;
    }

    /**
     * Reads the game slot, then the settings slot; if the settings store is missing, loadSlot
     * writes it from the current values.
     */
    public final void loadAllSlots() {
        loadSlot(0);
        loadSlot(1);
    }

    /**
     * Packs one slot into buffer and writes it as the only record of a store named SpaceHulkRMS
     * plus the slot number. Slot 0 holds the four MissionController grids row by row, then
     * savedRow, savedCol and three flags as 1 or 0. Slot 1 holds music, sound, difficulty and
     * language. Each value is cast to a byte, so only -128 to 127 come back unchanged.
     */
    public final void saveSlot(int slot) {
        try {
            String id = new StringBuffer().append("SpaceHulkRMS").append(slot).toString();
            writePos = 0;
            int amtRows;
            int amtCols;
            switch (slot) {
                case 0:
                {
                    amtRows = MissionController.gridMain.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.gridMain[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            buffer[writePos++] = (byte)MissionController.gridMain[i][j];
                        }
                    }
                    amtRows = MissionController.gridGs.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.gridGs[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            buffer[writePos++] = (byte)MissionController.gridGs[i][j];
                        }
                    }
                    amtRows = MissionController.flagsMain.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.flagsMain[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            buffer[writePos++] = (byte)MissionController.flagsMain[i][j];
                        }
                    }
                    amtRows = MissionController.flagsGs.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.flagsGs[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            buffer[writePos++] = (byte)MissionController.flagsGs[i][j];
                        }
                    }
                    buffer[writePos++] = (byte)MissionController.savedRow;
                    buffer[writePos++] = (byte)MissionController.savedCol;
                    if (MissionController.isStandard) {
                        buffer[writePos++] = 1;
                    } else {
                        buffer[writePos++] = 0;
                    }
                    if (MissionController.savedAltSide) {
                        buffer[writePos++] = 1;
                    } else {
                        buffer[writePos++] = 0;
                    }
                    if (MissionController.hasSavedSelection) {
                        buffer[writePos++] = 1;
                    } else {
                        buffer[writePos++] = 0;
                    }
                }
                break;
                case 1:
                {
                    if (GameAssets.musicEnabled) {
                        buffer[writePos++] = 1;
                    } else {
                        buffer[writePos++] = 0;
                    }
                    if (GameAssets.sfxEnabled) {
                        buffer[writePos++] = 1;
                    } else {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = (byte)ScreenManager.difficulty;
                    buffer[writePos++] = (byte)GameScreen.selectedLanguage;
                }
                break;
            }
            // The first addRecord in a new store gets record id 1, so later saves overwrite record
            // 1 with setRecord.
            store = RecordStore.openRecordStore(id, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, writePos);
            } else {
                store.setRecord(1, buffer, 0, writePos);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Saving is best-effort; failures should not crash the menu flow.
        }
    }

    /**
     * Reverses saveSlot: it opens the store without creating it, copies record 1 into buffer and
     * unpacks the fields in the same order. It returns true on success and false when the store is
     * missing, empty or unreadable.
     */
    public final boolean loadSlot(int slot) {
        try {
            String id = new StringBuffer().append("SpaceHulkRMS").append(slot).toString();
            int amtRows;
            int amtCols;
            store = RecordStore.openRecordStore(id, false);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                store.getRecord(1, buffer, 0);
                store.closeRecordStore();
            }
            readPos = 0;
            switch (slot) {
                case 0:
                {
                    amtRows = MissionController.gridMain.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.gridMain[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            MissionController.gridMain[i][j] = buffer[readPos++];
                        }
                    }
                    amtRows = MissionController.gridGs.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.gridGs[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            MissionController.gridGs[i][j] = buffer[readPos++];
                        }
                    }
                    amtRows = MissionController.flagsMain.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.flagsMain[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            MissionController.flagsMain[i][j] = buffer[readPos++];
                        }
                    }
                    amtRows = MissionController.flagsGs.length;
                    for (int i = 0; i < amtRows; i++) {
                        amtCols = MissionController.flagsGs[i].length;
                        for (int j = 0; j < amtCols; j++) {
                            MissionController.flagsGs[i][j] = buffer[readPos++];
                        }
                    }
                    // Flags were written as 1 or 0, so any other byte reads as false.
                    MissionController.savedRow = buffer[readPos++];
                    MissionController.savedCol = buffer[readPos++];
                    MissionController.isStandard = buffer[readPos++] == 1;
                    MissionController.savedAltSide = buffer[readPos++] == 1;
                    MissionController.hasSavedSelection = buffer[readPos++] == 1;
                }
                break;
                case 1:
                {
                    GameAssets.musicEnabled = buffer[readPos++] == 1;
                    GameAssets.sfxEnabled = buffer[readPos++] == 1;
                    ScreenManager.difficulty = buffer[readPos++];
                    GameScreen.selectedLanguage = buffer[readPos++];
                }
                break;
            }
            return true;
        } catch (Exception e) {
            // A missing settings slot is written from the current values.
            if (slot != 0) {
                saveSlot(slot);
            }
            return false;
        }
    }

    /**
     * Draws one frame of the current screen: soft keys, background, the screen's body, the options
     * extras and, for scrollable lists, the scroll bar with arrows.
     */
    public final void render(Graphics g) {
        // Music is restarted here only outside the settings overlay and while GameScreen.phase is
        // 2.
        if (!busy && !GameAssets.musicPlaying && GameScreen.phase == 2) {
            GameAssets.startMusic();
        }
        leftKey = -1;
        rightKey = -1;
        int i;
        switch (screen) {
            case 0:
                rightKey = 0;
                break;
            case 1:
                leftKey = 1;
                rightKey = 5;
                break;
            case 2:
            case 202:
            case 203:
                leftKey = 1;
                rightKey = 6;
                break;
            case 4:
                leftKey = 1;
                // Select does nothing for rows 6 and up on screen 4, so they get no right soft
                // key.
                if (selectedIndex < 6) {
                    rightKey = 0;
                }
                break;
            case 100:
            case 204:
                leftKey = 1;
                break;
            case 200:
            case 201:
            case 205:
                leftKey = 4;
                rightKey = 3;
                break;
            default:
                leftKey = 1;
                rightKey = 0;
                break;
        }
        // The backdrop is centred on the 176 x 220 screen as ((176 - width) >> 1); anchor 20 is
        // TOP|LEFT. Without it the screen is cleared black and stars are drawn.
        if (GameAssets.spareImage != null) {
            g.drawImage(GameAssets.spareImage, 176 - GameAssets.spareImage.getWidth() >> 1, 220 - GameAssets.spareImage.getHeight() >> 1, 20);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            GameAssets.drawStars(g);
        }
        // Anchor 17 is TOP|HCENTER, centring the logo on x 88; once a list has been shown the logo
        // stays hidden until scrolled is cleared.
        if (GameAssets.splashLogo != null && !scrolled) {
            g.drawImage(GameAssets.splashLogo, 88, 8, 17);
        }
        g.setFont(font);
        switch (screen) {
            // Crawl screens: the text starts below the viewport and moves up by itself.
            case 2:
            case 202:
            case 203:
            case 204:
                int itemIndex;
                scrolled = true;
                try {
                    g.setClip(0, topMargin, 176, bottomMargin - topMargin);
                    // The post-decrement draws this frame at the old scrollY and moves the text 1
                    // px up for the next; while GameAssets.keyUp is set the text holds still.
                    if (GameAssets.keyUp) {
                        itemY = scrollY;
                    } else {
                        itemY = scrollY--;
                    }
                    int lineCount = GameAssets.wrappedLines.length;
                    // Starts at selectedIndex, which the crawl screens set to 0, and stops once a
                    // row falls below the viewport.
                    for (itemIndex = selectedIndex; itemIndex < lineCount; itemIndex++) {
                        // Only rows whose top lies between y 4 and 196 are drawn; anchor 20 puts y
                        // at the text top, and the clip trims partial rows.
                        if (itemY > topMargin - 20 && itemY < bottomMargin) {
                            drawShadowedString(g, GameAssets.wrappedLines[itemIndex], 13, itemY, 20, 0, 0xffffff);
                        }
                        itemY += font.getHeight() + 2;
                        // Once the last line is above y 4 the whole text is off screen, so the
                        // crawl restarts from the bottom at y 196.
                        if (itemIndex == lineCount - 1 && itemY < topMargin - 20) {
                            scrollY = bottomMargin;
                        }
                        if (itemY > bottomMargin) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Nothing is drawn when no text lines are set.
                }
                g.setClip(0, 0, 176, 220);
                break;
            case 100:
            // Static lists: keys alone move scrollY, and selectedIndex is rebuilt as the first
            // visible row for the scroll bar. Example: with scrollY 0 and 16 px rows, row 0 at y 0
            // is not drawn and row 1 at y 16 becomes selectedIndex.
            case 200:
                scrolled = true;
                try {
                    g.setClip(0, topMargin, 176, bottomMargin - topMargin);
                    itemY = scrollY;
                    int lineCount = GameAssets.wrappedLines.length;
                    selectedIndex = -1;
                    for (itemIndex = 0; itemIndex < lineCount; itemIndex++) {
                        if (itemY > topMargin - 20 && itemY < bottomMargin) {
                            drawShadowedString(g, GameAssets.wrappedLines[itemIndex], 13, itemY, 20, 0, 0xffffff);
                            if (selectedIndex == -1) {
                                selectedIndex = itemIndex;
                            }
                        }
                        itemY += font.getHeight() + 2;
                        if (itemY > bottomMargin) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Nothing is drawn when no text lines are set.
                }
                g.setClip(0, 0, 176, 220);
                break;
            case 201:
                // Fixed labels and the selected language's strings, centred on x 88 from y 40 and
                // y 110.
                for (i = 0; i < menuLabels[3][3].length; i++) {
                    GameAssets.drawOutlinedString(g, menuLabels[3][3][i], null, 88, 40 + i * (font.getHeight() + 2), 17, 0xffffff, 0);
                }
                for (i = 0; i < GameScreen.localizedStrings[GameScreen.selectedLanguage].length; i++) {
                    GameAssets.drawOutlinedString(g, GameScreen.localizedStrings[GameScreen.selectedLanguage][i], null, 88, 110 + i * (font.getHeight() + 2), 17, 0xffffff, 0);
                }
                break;
            case 205:
                for (i = 0; i < menuLabels[3][4].length; i++) {
                    GameAssets.drawOutlinedString(g, menuLabels[3][4][i], null, 88, 40 + i * (font.getHeight() + 2), 17, 0xffffff, 0);
                }
                GameAssets.drawOutlinedString(g, GameScreen.overwritePrompts[GameScreen.selectedLanguage], null, 88, 110, 17, 0xffffff, 0);
                break;
            default:
                // Label menus start at y 32, or one row higher on the main menu, which has no
                // title rule.
                labelY = 32;
                if (screen == 0) {
                    labelY -= font.getHeight() + 2;
                }
                rowGradient = gradientPos;
                rowGradientUp = gradientUp;
                // The start step moves only every second frame and bounces at the ends: after step
                // 28 comes 27, after 0 comes 1.
                gradientDelay++;
                if (gradientDelay > 1) {
                    gradientDelay = 0;
                    if (gradientUp) {
                        gradientPos++;
                        if (gradientPos >= selectedGradient.length) {
                            gradientPos -= 2;
                            gradientUp = false;
                        }
                    } else {
                        gradientPos--;
                        if (gradientPos < 0) {
                            gradientPos = 1;
                            gradientUp = true;
                        }
                    }
                }
                for (i = 0; i < menuLabels[screen].length; i++) {
                    // On screen 3 the last row is skipped when both sides are set or selRow is 0,
                    // matching the limit in moveCursorDown.
                    if (((!MissionController.isGsSide || !MissionController.isTsmSide)
                            && MissionController.selRow != 0) || screen != 3 || i != menuLabels[screen].length - 1) {
                        // Row 0 uses the frame's start step; each later row steps once more and
                        // bounces the same way.
                        if (i != 0) {
                            if (rowGradientUp) {
                                rowGradient++;
                                if (rowGradient >= normalGradient.length) {
                                    rowGradient -= 2;
                                    rowGradientUp = false;
                                }
                            } else {
                                rowGradient--;
                                if (rowGradient < 0) {
                                    rowGradient = 1;
                                    rowGradientUp = true;
                                }
                            }
                        }
                        for (int j = 0; j < menuLabels[screen][i].length; j++) {
                            // Every line of the selected row uses the yellow ramp at the same
                            // step; anchor 17 centres each line on x 88.
                            if (i == selectedIndex) {
                                GameAssets.drawOutlinedString(g, menuLabels[screen][i][j], font, 88, labelY, 17, selectedGradient[rowGradient], 0);
                            } else {
                                GameAssets.drawOutlinedString(g, menuLabels[screen][i][j], font, 88, labelY, 17, normalGradient[rowGradient], 0);
                            }
                            labelY += font.getHeight() + 2;
                        }
                        // Screens other than the main menu draw a rule under the title row and add
                        // 3 px; other rows get 1 px.
                        if (screen > 0 && i == 0) {
                            g.drawLine(22, labelY - 2, 154, labelY - 2);
                            labelY += 3;
                        } else {
                            labelY++;
                        }
                    }
                }
                break;
        }
        // On the options screen, row 3 shows the difficulty name at the bottom (anchor 33 is
        // BOTTOM|HCENTER, at y 204). Rows 1 and 2 show tick frame 0 when music or sound is on,
        // else cross frame 1.
        if (screen == 1) {
            if (selectedIndex == 3) {
                GameAssets.drawOutlinedString(g, difficultyNames[ScreenManager.difficulty], font, 88, 204, 33, 0xffffff, 0);
            } else {
                if ((selectedIndex == 1 && GameAssets.musicEnabled)
                        || (selectedIndex == 2 && GameAssets.sfxEnabled)) {
                    GameAssets.tickCross.setFrame(0);
                } else {
                    GameAssets.tickCross.setFrame(1);
                }
                GameAssets.tickCross.paint(g, 80, 188);
            }
        }
        // Crawl screens get no scroll bar; the catch turns a null line array into itemCount -1, so
        // the bar is skipped.
        if (inList && screen != 2 && screen != 202 && screen != 203 && screen != 204) {
            try {
                itemCount = GameAssets.wrappedLines.length;
            } catch (Exception e) {
                // Scroll indicators can be skipped when menu text buffers are null
                itemCount = -1;
            }
            // itemCount becomes the number of scroll positions and the track is split into equal
            // segments. Example: 20 lines and 11 visible rows give 10 positions, 172 / 10 = 17 px
            // segments and a 170 px bar.
            if (itemCount > visibleRows) {
                if (itemCount >= visibleRows) {
                    itemCount -= visibleRows - 1;
                }
                segmentHeight = trackHeight / itemCount;
                barHeight = segmentHeight * itemCount;
                g.setColor(trackColor);
                // The track is 1 px larger than the bar on each side; the highlight moves down one
                // segment per first-visible row.
                g.fillRect(2, barCenter - (barHeight >> 1) - 1, 8, barHeight + 2);
                g.setColor(barColor);
                g.fillRect(3, barCenter - (barHeight >> 1), 6, barHeight);
                g.setColor(highlightColor);
                g.fillRect(3, barCenter - (barHeight >> 1) + selectedIndex * segmentHeight, 6, segmentHeight);
                // Up arrow unless already at the top; down arrow while lines remain below the last
                // visible position.
                if (selectedIndex != 0 || (selectedIndex == 0 && scrollY < topMargin)) {
                    GameAssets.arrows.setFrame(0);
                    GameAssets.arrows.paint(g, 2, barCenter - (barHeight >> 1) - 10 - arrowOffsets[arrowFrame]);
                }
                if (selectedIndex < GameAssets.wrappedLines.length - visibleRows) {
                    GameAssets.arrows.setFrame(1);
                    GameAssets.arrows.paint(g, 2, barCenter + (barHeight >> 1) + 2 + arrowOffsets[arrowFrame]);
                }
                // Advances the arrow bob one step per frame, wrapping after 12.
                arrowFrame++;
                if (arrowFrame >= arrowOffsets.length) {
                    arrowFrame = 0;
                }
            }
        }
        GameAssets.drawSoftKeyLabels(g, leftKey, rightKey);
    }

    /**
     * The two shadow copies are drawn first so the text in textColor sits on top; the graphics
     * colour is left at textColor.
     */
    private void drawShadowedString(Graphics g, String str, int x, int y, int anchor, int shadowColor, int textColor) {
        g.setColor(shadowColor);
        for (shadowIndex = 0; shadowIndex < shadowOffsets.length; shadowIndex++) {
            g.drawString(str, x + shadowOffsets[shadowIndex][0], y + shadowOffsets[shadowIndex][1], anchor);
        }
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * On label menus it moves the cursor up and clears active and GameAssets.keyUp. On lists the
     * text moves 4 px down, undone past y 26: from scrollY 24, 28 is over 26, so it goes back to
     * 24.
     */
    public final void keyUp() {
        moveCursorUp();
        if (inList) {
            if (scrolled) {
                scrollY += 4;
                if (scrollY > topMargin + 2) {
                    scrollY -= 4;
                }
            }
            return;
        }
        active = false;
        GameAssets.keyUp = false;
    }

    /**
     * On lists it moves the text 4 px up. Crawl screens have no limit; other lists undo the step
     * at the last scroll position or when all lines fit.
     */
    public final void keyDown() {
        moveCursorDown();
        if (inList) {
            if (scrolled) {
                scrollY -= 4;
                if (screen == 2 || screen >= 202
                        || selectedIndex >= GameAssets.wrappedLines.length) {
                    return;
                }
                if (GameAssets.wrappedLines.length > visibleRows) {
                    if (selectedIndex >= GameAssets.wrappedLines.length - visibleRows) {
                        scrollY += 4;
                    }
                } else {
                    if (GameAssets.wrappedLines.length <= visibleRows) {
                        scrollY += 4;
                        return;
                    }
                    if (selectedIndex >= GameAssets.wrappedLines.length - 1) {
                        scrollY += 4;
                    }
                }
            }
            return;
        }
        active = false;
        GameAssets.keyDown = false;
    }

    /**
     * Acts on the current row, then clears active.
     */
    public final void dismiss() {
        select();
        active = false;
    }

    public final void show() {
        active = true;
    }

    /**
     * Acts on the chosen row: it sets the next screen and cursor row, loads the line array and
     * scroll start for lists, or changes game state.
     */
    public final void select() {
        switch (screen) {
            case 0:
                // Remembered so goBack from screen 5 or 6 returns to this row.
                savedSelection = selectedIndex;
                switch (selectedIndex) {
                    case 1:
                        ScreenManager.lastState = 0;
                        screen = 5;
                        selectedIndex = 1;
                        break;
                    case 2:
                        selectedIndex = 1;
                        MissionController.isGsSide = false;
                        MissionController.isTsmSide = false;
                        ScreenManager.lastState = 0;
                        // While loadStage is below 100, phase 1 is set and the intro is marked
                        // skipped; otherwise the screen manager goes to state 2 and phase 3.
                        if (GameAssets.loadStage < 100) {
                            GameAssets.introSkipped = true;
                            GameScreen.phase = 1;
                        } else {
                            GameAssets.screenManager.setState(2);
                            GameScreen.phase = 3;
                        }
                        break;
                    case 3:
                        // goBack from the options screen returns to main menu row 3.
                        returnScreen = 0;
                        returnIndex = 3;
                        screen = 1;
                        selectedIndex = 1;
                        break;
                    case 4:
                        screen = 4;
                        selectedIndex = 1;
                        break;
                    case 5:
                        // The story crawl starts at y 196; select steps through the pages 2, 202,
                        // 203 and 204.
                        GameAssets.wrappedLines = storyList;
                        screen = 2;
                        selectedIndex = 0;
                        inList = true;
                        scrollY = bottomMargin;
                        break;
                    case 6:
                        GameAssets.wrappedLines = scoreList;
                        inList = true;
                        screen = 200;
                        selectedIndex = 0;
                        // The score list starts at y 29, 3 px below the limit keyUp enforces.
                        scrollY = topMargin + 5;
                        break;
                }
                break;
            case 1:
                switch (selectedIndex) {
                    case 1:
                        GameAssets.musicEnabled = !GameAssets.musicEnabled;
                        // While busy, the flag changes but music is not started or stopped here.
                        if (!busy) {
                            if (GameAssets.musicEnabled) {
                                GameAssets.musicPlaying = false;
                                GameAssets.startMusic();
                            } else {
                                GameAssets.stopMusic();
                            }
                        }
                        break;
                    case 2:
                        GameAssets.sfxEnabled = !GameAssets.sfxEnabled;
                        break;
                    case 3:
                        // Difficulty cycles 0, 1, 2, 0.
                        ScreenManager.difficulty++;
                        if (ScreenManager.difficulty > 2) {
                            ScreenManager.difficulty = 0;
                        }
                        break;
                }
                break;
            case 2:
                screen = 202;
                GameAssets.wrappedLines = storyPartTwo;
                selectedIndex = 0;
                scrollY = bottomMargin;
                inList = true;
                break;
            case 3:
                switch (selectedIndex) {
                    case 1:
                        // Resumes: restores the phase stored by openSettings and clears busy.
                        GameScreen.phase = pendingState;
                        busy = false;
                        GameAssets.stopMusic();
                        break;
                    case 2:
                        returnScreen = 3;
                        returnIndex = 2;
                        screen = 1;
                        selectedIndex = 1;
                        break;
                    case 3:
                        screen = 201;
                        break;
                    case 4:
                        // When a saved selection already exists, screen 205 is shown first;
                        // otherwise beginGame runs at once.
                        if (MissionController.hasSavedSelection) {
                            screen = 205;
                        } else {
                            beginGame();
                        }
                        break;
                }
                break;
            case 4:
                switch (selectedIndex) {
                    case 1:
                        GameAssets.wrappedLines = listOne;
                        break;
                    case 2:
                        GameAssets.wrappedLines = listTwo;
                        break;
                    case 3:
                        GameAssets.wrappedLines = listThree;
                        break;
                }
                // Rows 1 to 5 open list screen 100 with the list at the top of the viewport.
                if (selectedIndex < 6) {
                    listCursor = selectedIndex;
                    screen = 100;
                    selectedIndex = 0;
                    inList = true;
                    scrollY = topMargin;
                }
                break;
            case 5:
            case 6:
                // Row 1 sets only isTsmSide, row 2 only isGsSide, row 3 both.
                switch (selectedIndex) {
                    case 1:
                        MissionController.isGsSide = false;
                        MissionController.isTsmSide = true;
                        break;
                    case 2:
                        MissionController.isGsSide = true;
                        MissionController.isTsmSide = false;
                        break;
                    case 3:
                        MissionController.isGsSide = true;
                        MissionController.isTsmSide = true;
                        break;
                }
                if (GameAssets.loadStage < 100) {
                    GameAssets.introSkipped = true;
                    GameScreen.phase = 1;
                } else {
                    GameAssets.screenManager.setState(2);
                    GameScreen.phase = 3;
                }
                break;
            case 200:
                // Writes the game slot, stops music and clears GameScreen.running.
                saveSlot(0);
                GameAssets.stopMusic();
                GameScreen.running = false;
                break;
            case 201:
                // Returns to the main menu, resetting list state and busy, and restarts music.
                inList = false;
                scrolled = false;
                busy = false;
                screen = 0;
                selectedIndex = 1;
                GameAssets.startMusic();
                break;
            case 202:
                screen = 203;
                GameAssets.wrappedLines = storyPartThree;
                selectedIndex = 0;
                inList = true;
                scrollY = bottomMargin;
                break;
            case 203:
                screen = 204;
                GameAssets.wrappedLines = pageList;
                selectedIndex = 0;
                inList = true;
                scrollY = bottomMargin;
                break;
            case 205:
                beginGame();
                break;
            default:
                active = false;
                break;
        }
    }

    /**
     * Reverses select by returning to the screen and row each screen came from; leaving options is
     * where the settings slot is saved.
     */
    public final void goBack() {
        switch (screen) {
            case 1:
                screen = returnScreen;
                selectedIndex = returnIndex;
                saveSlot(1);
                break;
            case 2:
            case 202:
            case 203:
            case 204:
                screen = 0;
                selectedIndex = 5;
                inList = false;
                scrolled = false;
                scrollY = bottomMargin;
                break;
            case 3:
                // Back on screen 3 resumes play, the same as row 1.
                GameScreen.phase = pendingState;
                busy = false;
                GameAssets.stopMusic();
                break;
            case 4:
                screen = 0;
                selectedIndex = 4;
                scrolled = false;
                break;
            case 5:
            case 6:
                screen = 0;
                selectedIndex = savedSelection;
                break;
            case 100:
                screen = 4;
                selectedIndex = listCursor;
                inList = false;
                scrolled = false;
                break;
            case 200:
                screen = 0;
                selectedIndex = 6;
                inList = false;
                scrolled = false;
                break;
            case 201:
                screen = 3;
                selectedIndex = 3;
                inList = false;
                scrolled = false;
                break;
            case 205:
                screen = 3;
                selectedIndex = 4;
                break;
        }
    }

    /**
     * Label menus clamp at 1 so title row 0 is never chosen; lists change the row only before
     * scrolled is set, clamping at 0.
     */
    private void moveCursorUp() {
        if (!inList || scrolled) {
            if (!inList) {
                selectedIndex--;
                if (selectedIndex < 1) {
                    selectedIndex = 1;
                }
            }
        } else {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Label menus clamp at the last row, or the one before it on screen 3 when render hides the
     * last row; lists before scrolled clamp at the last line.
     */
    private void moveCursorDown() {
        if (!inList || scrolled) {
            if (!inList) {
                if ((MissionController.isGsSide && MissionController.isTsmSide) || MissionController.selRow == 0) {
                    // The last entry of screen 3 is hidden in this case.
                    if (screen == 3) {
                        selectedIndex++;
                        if (selectedIndex > menuLabels[screen].length - 2) {
                            selectedIndex = menuLabels[screen].length - 2;
                        }
                        return;
                    }
                }
                selectedIndex++;
                if (selectedIndex > menuLabels[screen].length - 1) {
                    selectedIndex = menuLabels[screen].length - 1;
                }
            }
            return;
        }
        selectedIndex++;
        if (selectedIndex > GameAssets.wrappedLines.length - 1) {
            selectedIndex = GameAssets.wrappedLines.length - 1;
        }
    }

    /**
     * Opens screen 3 over play: stores the phase to return to and sets busy, which holds off music
     * changes until resume.
     */
    public final void openSettings(int desiredState) {
        busy = true;
        pendingState = desiredState;
        screen = 3;
        selectedIndex = 1;
        inList = false;
    }

    /**
     * Marks a saved selection, copies selRow and selCol into it, calls
     * MissionController.writeSave, then returns to the main menu and restarts music.
     */
    private void beginGame() {
        busy = false;
        screen = 0;
        selectedIndex = 1;
        MissionController.hasSavedSelection = true;
        MissionController.savedRow = MissionController.selRow;
        MissionController.savedCol = MissionController.selCol;
        MissionController.writeSave();
        GameAssets.startMusic();
    }
}
