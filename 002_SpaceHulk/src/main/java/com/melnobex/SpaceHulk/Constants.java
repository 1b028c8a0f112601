/*
 * Runs the game's menu screens and stores its save data. A static state number and cursor pick
 * which screen paint draws each frame and what moveUp, moveDown, confirm and back do. State
 * numbers above 100 are text pages and prompts; lower ones are item menus drawn from
 * menuItems[state]. The listActive flag decides whether the cursor walks menu rows or lines of
 * MenuView.wrappedLines. Paint sets listScrolling on text screens, and from then on up and down
 * shift listScrollY instead of the cursor. saveRecord and loadRecord turn static fields of
 * MissionState, MenuView, GameStateController and MainCanvas into bytes in two record stores, and
 * back into fields. Slot 0 holds mission data and slot 1 holds settings.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds one menu instance, but state, cursor and the list flags are static, so other classes can
 * read and set them directly.
 */
public final class Constants {
    /**
     * Named values for some states; the switches also use bare numbers: 2 for the about crawl, 5
     * and 6 for side selection, 202 to 204 for the credit crawls and 205 for the overwrite prompt.
     */
    private static final int STATE_MAIN          = 0;
    private static final int STATE_HELP_PAGE     = 100;
    private static final int STATE_HELP          = 4;
    private static final int STATE_DIFFICULTY    = 1;
    private static final int STATE_GAME_OPTIONS  = 3;
    private static final int STATE_QUIT_GAME_PROMPT = 200;
    private static final int STATE_QUIT_MISSION_PROMPT = 201;

    /**
     * MIDP font constants: system face, bold style, small size.
     */
    public static Font menuFont = Font.getFont(0, 1, 8);
    public static int state;
    /**
     * returnState and returnCursor record where back() goes from the difficulty screen; main menu
     * item 4 and game menu item 2 set them.
     */
    int returnState;
    int returnCursor;
    /**
     * Help menu row remembered on entering a help page, so that back() can put the cursor on it
     * again.
     */
    int listIndex;
    int drawY;
    /**
     * In item menus this is the row in menuItems[state], where row 0 is a heading the cursor
     * cannot reach. In list screens it is the index of the first visible wrapped line.
     */
    public static int cursor;
    /**
     * listCount, scrollBarLength and scrollStep are worked out again each frame for the scroll
     * bar.
     */
    private int listCount;
    private int scrollBarLength;
    private int scrollStep;
    /**
     * Vertical text area from listTop down to listBottom; text screens clip to it.
     */
    private int listTop;
    private int listBottom;
    private int listCenter;
    private final int listSpan;
    int itemY;
    private int visibleItems;
    /**
     * Y of the first text line on list screens; the crawl screens lower it every frame, and up and
     * down shift it by 4.
     */
    private static int listScrollY;
    /**
     * Set by paint on text screens. It hides the logo, stops cursor moves in moveCursorUp and
     * moveCursorDown, and makes up and down scroll listScrollY instead.
     */
    private static boolean listScrolling;
    public static boolean listActive;
    /**
     * True while the in-game menu opened by openGameMenu is showing.
     */
    public static boolean submenuOpen = false;
    /**
     * Pixel offsets, cycled by arrowPhase, that make the scroll arrows bob.
     */
    int[] arrowBounce;
    int arrowPhase;
    public static int colorDark = 0x666677;
    public static int colorMid = 0x9999AA;
    public static int colorLight = 0xCCCCFF;
    /**
     * Fade tables plus the moving indices that drive the pulsing menu colours; see the default
     * case of paint.
     */
    private int[] grayFade;
    private int[] highlightFade;
    private int highlightIndex;
    private boolean highlightUp;
    private int grayIndex;
    private int fadeTick;
    private boolean grayUp;
    private int shadowIndex;
    /**
     * Each row is a (dx, dy) pair at which drawShadowedText draws the shadow copy.
     */
    private int[][] shadowOffsets;
    public boolean active;
    public static String[][][] menuItems;
    public static String[] difficultyNames;
    public static String[] controlsHelp;
    public static String[] rulesHelp;
    public static String[] missionsHelp;
    public static String[] firstPersonHelp;
    public static String[] aboutText;
    public static String[] publisherCredits;
    public static String[] licensorCredits;
    public static String[] developerCredits;
    public static String[] quitGamePrompt;
    /**
     * Soft key label indices handed to MenuView.drawSoftKeyLabels; paint sets them again each
     * frame.
     */
    private int backLabel;
    private int selectLabel;
    private RecordStore recordStore;
    private int recordPosition;
    private int bufferLength;
    /**
     * Shared buffer for both save slots: saveRecord fills it and loadRecord reads it, with
     * bufferLength and recordPosition as the cursors.
     */
    private byte[] saveBuffer;
    /**
     * Main menu cursor saved before entering side selection, restored by back() from states 5 and
     * 6.
     */
    public static int savedCursor;
    /**
     * Screen number given to openGameMenu, put back into MainCanvas.screen on resume.
     */
    public static int savedMode;


    public Constants() {
        scrollBarLength = 64;
        listTop = 24;
        listBottom = 184;
        // Subtraction binds before the shift: (184 - 24) >> 1 = 80, plus 24 gives 104, the middle
        // of the list area.
        listCenter = (listBottom - listTop >> 1) + listTop;
        listSpan = listBottom - listTop;
        // Twelve steps rising to 3 pixels and falling back, one step per frame.
        arrowBounce = new int[] {
                0, 0, 1, 1, 2, 2, 3, 3, 2, 2,
                1, 1
        };
        arrowPhase = 0;
        // 29 grey shades, each channel rising by 4 from 0x90 up to white; highlightFade below is
        // the same ramp in yellow.
        grayFade = new int[] {
                0x909090, 0x949494, 0x989898, 0x9C9C9C, 0xA0A0A0, 0xA4A4A4, 0xA8A8A8, 0xACACAC, 0xB0B0B0, 0xB4B4B4,
                0xB8B8B8, 0xBCBCBC, 0xC0C0C0, 0xC4C4C4, 0xC8C8C8, 0xCCCCCC, 0xD0D0D0, 0xD4D4D4, 0xD8D8D8, 0xDCDCDC,
                0xE0E0E0, 0xE4E4E4, 0xE8E8E8, 0xECECEC, 0xF0F0F0, 0xF4F4F4, 0xF8F8F8, 0xFCFCFC, 0xFFFFFF
        };
        highlightFade = new int[] {
                0x909000, 0x949400, 0x989800, 0x9C9C00, 0xA0A000, 0xA4A400, 0xA8A800, 0xACAC00, 0xB0B000, 0xB4B400,
                0xB8B800, 0xBCBC00, 0xC0C000, 0xC4C400, 0xC8C800, 0xCCCC00, 0xD0D000, 0xD4D400, 0xD8D800, 0xDCDC00,
                0xE0E000, 0xE4E400, 0xE8E800, 0xECEC00, 0xF0F000, 0xF4F400, 0xF8F800, 0xFCFC00, 0xFFFF00
        };
        highlightIndex = 0;
        highlightUp = true;
        grayIndex = 0;
        fadeTick = 0;
        grayUp = true;
        // Two shadow copies, one pixel up-left and one down-right, so the text looks outlined on
        // both sides.
        shadowOffsets = (new int[][] {
                {
                        -1, -1
                }, {
                        1, 1
                }
        });
        backLabel = -1;
        selectLabel = -1;
        recordStore = null;
        // Slot 0 writes every cell of four MissionState grids plus 5 bytes into this buffer, so
        // they must fit in 256 bytes. Otherwise the write throws, the catch returns, and nothing
        // is saved.
        saveBuffer = new byte[256];
        active = true;
        state = 0;
        // Starts on row 1 because row 0 of each menu is its heading.
        cursor = 1;
        // Whole font lines that fit in the 160-pixel area, minus one; a 15-pixel font gives 160 /
        // 15 = 10, so 9.
        visibleItems = (listBottom - listTop) / menuFont.getHeight() - 1;
    }

    /**
     * Loads the mission slot and then the settings slot; the boolean results are ignored.
     */
    public final void loadAll() {
        for (int i = 0; i <= 1; i++) {
            loadRecord(i);
        }
    }

    public final void saveRecord(int slot) {
        try {
            // The buffer is rewritten from byte 0 each time; only the first bufferLength bytes go
            // into the record.
            bufferLength = 0;
            switch (slot) {
                case 0: // '\0'
                    // Slot 0 layout: missionGridA, missionGridB, flagsGridA and flagsGridB, each
                    // row by row, then row, column and three flag bytes. loadRecord reads them
                    // back in this exact order, so both methods must change together.
                    for (int i = 0; i < MissionState.missionGridA.length; i++) {
                        for (int j = 0; j < MissionState.missionGridA[i].length; j++) {
                            saveBuffer[bufferLength++] = MissionState.missionGridA[i][j];
                        }

                    }

                    for (int k = 0; k < MissionState.missionGridB.length; k++) {
                        for (int i1 = 0; i1 < MissionState.missionGridB[k].length; i1++) {
                            saveBuffer[bufferLength++] = MissionState.missionGridB[k][i1];
                        }

                    }

                    for (int l = 0; l < MissionState.flagsGridA.length; l++) {
                        for (int j1 = 0; j1 < MissionState.flagsGridA[l].length; j1++) {
                            saveBuffer[bufferLength++] = MissionState.flagsGridA[l][j1];
                        }

                    }

                    for (int i2 = 0; i2 < MissionState.flagsGridB.length; i2++) {
                        for (int k1 = 0; k1 < MissionState.flagsGridB[i2].length; k1++) {
                            saveBuffer[bufferLength++] = MissionState.flagsGridB[i2][k1];
                        }

                    }

                    // Cast to byte, so a row or column outside -128..127 wraps and comes back
                    // changed.
                    saveBuffer[bufferLength++] = (byte) MissionState.savedRow;
                    saveBuffer[bufferLength++] = (byte) MissionState.savedCol;
                    if (MissionState.defaultSide) {
                        saveBuffer[bufferLength++] = 1;
                    } else {
                        saveBuffer[bufferLength++] = 0;
                    }
                    if (MissionState.sideFlag) {
                        saveBuffer[bufferLength++] = 1;
                    } else {
                        saveBuffer[bufferLength++] = 0;
                    }
                    if (MissionState.hasSavedPosition) {
                        saveBuffer[bufferLength++] = 1;
                    } else {
                        saveBuffer[bufferLength++] = 0;
                    }
                    break;

                // Slot 1 is four bytes: vibration, sound, difficulty and language index.
                case 1: // '\001'
                    if (MenuView.vibrationEnabled) {
                        saveBuffer[bufferLength++] = 1;
                    } else {
                        saveBuffer[bufferLength++] = 0;
                    }
                    if (MenuView.soundEnabled) {
                        saveBuffer[bufferLength++] = 1;
                    } else {
                        saveBuffer[bufferLength++] = 0;
                    }
                    saveBuffer[bufferLength++] = (byte) GameStateController.difficulty;
                    saveBuffer[bufferLength++] = (byte) MainCanvas.languageIndex;
                    break;
            }
            // Store name is the prefix plus the slot number, for example "SpaceHulkRMS1"; the true
            // argument creates the store if it is missing.
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("SpaceHulkRMS").append(slot).toString(), true);
            // In a new store the first addRecord gets record ID 1, which later saves overwrite
            // with setRecord.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, bufferLength);
            } else {
                recordStore.setRecord(1, saveBuffer, 0, bufferLength);
            }
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Returns true only when the store exists, holds a record, and its bytes were copied into the
     * static fields.
     */
    public final boolean loadRecord(int slot) {
        try {
            // With create set to false, a missing store throws, and the catch below handles it.
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("SpaceHulkRMS").append(slot).toString(), false);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            } else {
                // Copies record 1 into saveBuffer from offset 0; a record longer than 256 bytes
                // throws and ends up in the catch.
                recordStore.getRecord(1, saveBuffer, 0);
                recordStore.closeRecordStore();
            }
            // Reads bytes in the same order saveRecord wrote them.
            recordPosition = 0;
            switch (slot) {
                case 0: // '\0'
                    for (int i = 0; i < MissionState.missionGridA.length; i++) {
                        for (int j = 0; j < MissionState.missionGridA[i].length; j++) {
                            MissionState.missionGridA[i][j] = saveBuffer[recordPosition++];
                        }

                    }

                    for (int k = 0; k < MissionState.missionGridB.length; k++) {
                        for (int l = 0; l < MissionState.missionGridB[k].length; l++) {
                            MissionState.missionGridB[k][l] = saveBuffer[recordPosition++];
                        }

                    }

                    for (int i1 = 0; i1 < MissionState.flagsGridA.length; i1++) {
                        for (int j1 = 0; j1 < MissionState.flagsGridA[i1].length; j1++) {
                            MissionState.flagsGridA[i1][j1] = saveBuffer[recordPosition++];
                        }

                    }

                    for (int k1 = 0; k1 < MissionState.flagsGridB.length; k1++) {
                        for (int l1 = 0; l1 < MissionState.flagsGridB[k1].length; l1++) {
                            MissionState.flagsGridB[k1][l1] = saveBuffer[recordPosition++];
                        }

                    }

                    // Read back as signed bytes, so a value saved above 127 returns as a negative
                    // number.
                    MissionState.savedRow = saveBuffer[recordPosition++];
                    MissionState.savedCol = saveBuffer[recordPosition++];
                    // Each flag is true only if its stored byte is exactly 1.
                    MissionState.defaultSide = saveBuffer[recordPosition++] == 1;
                    MissionState.sideFlag = saveBuffer[recordPosition++] == 1;
                    MissionState.hasSavedPosition = saveBuffer[recordPosition++] == 1;
                    break;

                case 1: // '\001'
                    MenuView.vibrationEnabled = saveBuffer[recordPosition++] == 1;
                    MenuView.soundEnabled = saveBuffer[recordPosition++] == 1;
                    GameStateController.difficulty = saveBuffer[recordPosition++];
                    MainCanvas.languageIndex = saveBuffer[recordPosition++];
                    break;
            }

            return true;
        } catch (Exception _ex) {
            // If the settings slot cannot be read, it is written again from the current in-memory
            // settings, which creates the store for next time. A failed mission slot is left as it
            // is.
            if (slot != 0) {
                saveRecord(slot);
            }
            return false;
        }
    }

    /**
     * Draws one frame in this order: soft key label choice, background, logo, the body for the
     * current state, the difficulty name, the scroll bar and the soft keys.
     */
    public final void paint(Graphics graphics) {
        // Both labels start at -1 each frame, and only the cases below override them.
        backLabel = -1;
        selectLabel = -1;
        switch (state) {
            case 0: // '\0'
                selectLabel = 0;
                break;
            case 1: // '\001'
                backLabel = 1;
                selectLabel = 5;
                break;
            case 2: // '\002'
            case 202:
            case 203: {
                backLabel = 1;
                selectLabel = 6;
                break;
            }
            case 4: // '\004'
                backLabel = 1;
                // On the help menu, rows below 6 get a select label.
                if (cursor < 6) {
                    selectLabel = 0;
                }
                break;
            case 100:
            case 204:
                backLabel = 1;
                break;
            case 200:
            case 201:
            case 205:
                backLabel = 4;
                selectLabel = 3;
                break;
            default:
                backLabel = 1;
                selectLabel = 0;
                break;
        }
        // Centres the backdrop: (176 - width) >> 1, so a 150-pixel-wide image lands at x = 13.
        // Anchor 20 is TOP|LEFT.
        if (MenuView.reserveImage != null) {
            graphics.drawImage(MenuView.reserveImage, 176 - MenuView.reserveImage.getWidth() >> 1, 208 - MenuView.reserveImage.getHeight() >> 1, 20);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            MenuView.drawStarfield(graphics);
        }
        // The logo is skipped on text screens because the text area runs up to y = 24.
        if (MenuView.splashLogoImage != null && !listScrolling) {
            graphics.drawImage(MenuView.splashLogoImage, 176 / 2, 8, 1 | 16);
        }
        graphics.setFont(menuFont);
        switch (state) {
            // About and credit screens crawl upward: itemY takes listScrollY and the
            // post-decrement lowers it by one for the next frame, unless MenuView.keyUp is held.
            // Drawing starts at line cursor, which these states set to 0.
            case 2:
            case 202:
            case 203:
            case 204:
                listScrolling = true;
                try {
                    graphics.setClip(0, listTop, 176, listBottom - listTop);
                    if (MenuView.keyUp) {
                        itemY = listScrollY;
                    } else {
                        itemY = listScrollY--;
                    }
                    for (int i = cursor; i < MenuView.wrappedLines.length; i++) {
                        // Lines are drawn only from 20 pixels above the area to its bottom; the
                        // clip hides the overhang.
                        if (itemY > listTop - 20 && itemY < listBottom) {
                            drawShadowedText(graphics, MenuView.wrappedLines[i], 13, itemY, 20, 0, 0xffffff);
                        }
                        itemY += menuFont.getHeight() + 2;
                        // restart the crawl from the bottom once the last line has scrolled out
                        if (i == MenuView.wrappedLines.length - 1 && itemY < listTop - 20) {
                            listScrollY = listBottom;
                        }
                        if (itemY > listBottom) {
                            break;
                        }
                    }

                } catch (Exception _ex) {
                }
                graphics.setClip(0, 0, 176, 208);
                break;
            // Help pages and the quit prompt do not crawl; they draw from listScrollY. Cursor is
            // reset to the first line that is at least partly visible, so the scroll bar and
            // arrows follow the text.
            case 100:
            case 200:
                listScrolling = true;
                try {
                    graphics.setClip(0, listTop, 176, listBottom - listTop);
                    itemY = listScrollY;
                    cursor = -1;
                    for (int i = 0; i < MenuView.wrappedLines.length; i++) {
                        if (itemY > listTop - 20 && itemY < listBottom) {
                            drawShadowedText(graphics, MenuView.wrappedLines[i], 13, itemY, 20, 0, 0xffffff);
                            if (cursor == -1) {
                                cursor = i;
                            }
                        }
                        itemY += menuFont.getHeight() + 2;
                        if (itemY > listBottom) {
                            break;
                        }
                    }

                } catch (Exception _ex) {
                }
                graphics.setClip(0, 0, 176, 208);
                break;
            // Quit-mission prompt: lines of menuItems[3][3] centred from y = 40, then the current
            // language's textTable lines from y = 104.
            case 201: {
                for (int i = 0; i < menuItems[3][3].length; i++) {
                    MenuView.drawOutlinedString(graphics, menuItems[3][3][i], null, 176 / 2, 40 + i * (menuFont.getHeight() + 2), 17, 0xFFFFFF, 0);
                }

                for (int i = 0; i < MainCanvas.textTable[MainCanvas.languageIndex].length; i++) {
                    MenuView.drawOutlinedString(graphics, MainCanvas.textTable[MainCanvas.languageIndex][i], null, 176 / 2, 104 + i * (menuFont.getHeight() + 2), 17, 0xFFFFFF, 0);
                }

                break;
            }
            // Overwrite prompt: lines of menuItems[3][4], then the language's overwrite label at y
            // = 104.
            case 205: {
                for (int i = 0; i < menuItems[3][4].length; i++) {
                    MenuView.drawOutlinedString(graphics, menuItems[3][4][i], null, 176 / 2, 40 + i * (menuFont.getHeight() + 2), 17, 0xFFFFFF, 0);
                }

                MenuView.drawOutlinedString(graphics, MainCanvas.overwriteLabels[MainCanvas.languageIndex], null, 176 / 2, 104, 17, 0xFFFFFF, 0);
                break;
            }
            default: {
                // Menus start at y = 32; the main menu starts one line higher because it draws no
                // divider under row 0.
                drawY = 32;
                if (state == 0) {
                    drawY -= menuFont.getHeight() + 2;
                }
                // Each frame the wave starts from highlightIndex. That index moves one step every
                // second frame and bounces at the table ends: past 28 it drops to 27 and turns
                // down, below 0 it goes to 1 and turns up.
                grayIndex = highlightIndex;
                grayUp = highlightUp;
                if (++fadeTick > 1) {
                    fadeTick = 0;
                    if (highlightUp) {
                        if (++highlightIndex >= highlightFade.length) {
                            highlightIndex -= 2;
                            highlightUp = false;
                        }
                    } else if (--highlightIndex < 0) {
                        highlightIndex = 1;
                        highlightUp = true;
                    }
                }
                for (int i = 0; i < menuItems[state].length; i++) {
                    // The last game-menu row is hidden when GameStateController.state is 1, when
                    // both players are enabled, or when selectedRow is 0. moveCursorDown checks
                    // the same conditions so the cursor cannot reach the hidden row.
                    if (GameStateController.state == 1 && state == 3 && i == menuItems[state].length - 1) {
                        continue;
                    }
                    if ((MissionState.playerAEnabled && MissionState.playerBEnabled || MissionState.selectedRow == 0) && state == 3 && i == menuItems[state].length - 1) {
                        continue;
                    }
                    // Each row after the first steps grayIndex one further, with the same bounce,
                    // so the brightness ripples down the list.
                    if (i != 0) {
                        if (grayUp) {
                            if (++grayIndex >= grayFade.length) {
                                grayIndex -= 2;
                                grayUp = false;
                            }
                        } else if (--grayIndex < 0) {
                            grayIndex = 1;
                            grayUp = true;
                        }
                    }
                    for (int j = 0; j < menuItems[state][i].length; j++) {
                        // The selected row takes the same wave position from the yellow table
                        // instead of the grey one.
                        if (i == cursor) {
                            MenuView.drawOutlinedString(graphics, menuItems[state][i][j], menuFont, 176 / 2, drawY, 17, highlightFade[grayIndex], 0);
                        } else {
                            MenuView.drawOutlinedString(graphics, menuItems[state][i][j], menuFont, 176 / 2, drawY, 17, grayFade[grayIndex], 0);
                        }
                        drawY += menuFont.getHeight() + 2;
                    }

                    // Below the heading of every menu other than the main one, a divider is drawn
                    // from x = 22 to 154 and 3 pixels of space are added.
                    if (state > 0 && i == 0) {
                        graphics.drawLine(22, drawY - 2, 176 - 22, drawY - 2);
                        drawY += 3;
                    } else {
                        drawY++;
                    }
                }
                break;
            }
        }
        // While the difficulty row is selected, the current difficulty name is shown; anchor 33 is
        // HCENTER|BOTTOM, so the text sits on y = 192.
        if (state == 1 && cursor == 1) {
            MenuView.drawOutlinedString(graphics, difficultyNames[GameStateController.difficulty], menuFont, 176 / 2, 192, 33, 0xffffff, 0);
        }
        // Scroll bar for the static text screens only; the crawl screens get none.
        if (listActive && state != 2 && state != 202 && state != 203 && state != 204) {
            try {
                // A null wrappedLines throws here, leaving -1, so no bar is drawn.
                listCount = MenuView.wrappedLines.length;
            } catch (Exception _ex) {
                listCount = -1;
            }
            if (listCount > visibleItems) {
                if (listCount >= visibleItems) {
                    // Turns the line count into the number of scroll positions: 20 lines with 9
                    // visible gives 12, so scrollStep = 160 / 12 = 13 and the bar is 156 pixels
                    // long.
                    listCount -= visibleItems - 1;
                }
                scrollStep = listSpan / listCount;
                scrollBarLength = scrollStep * listCount;
                graphics.setColor(colorDark);
                // Dark frame one pixel around the mid-tone track, then a light thumb of one step
                // at cursor * scrollStep from the top.
                graphics.fillRect(2, listCenter - (scrollBarLength >> 1) - 1, 8, scrollBarLength + 2);
                graphics.setColor(colorMid);
                graphics.fillRect(3, listCenter - (scrollBarLength >> 1), 6, scrollBarLength);
                graphics.setColor(colorLight);
                graphics.fillRect(3, listCenter - (scrollBarLength >> 1) + cursor * scrollStep, 6, scrollStep);
                if (cursor != 0 || cursor == 0 && listScrollY < listTop) {
                    MenuView.arrowSprite.setFrame(0);
                    MenuView.arrowSprite.paintAt(graphics, 2, listCenter - (scrollBarLength >> 1) - 10 - arrowBounce[arrowPhase]);
                }
                // Down arrow shows while the cursor is above the last full page, that is below
                // lines minus visibleItems.
                if (cursor < MenuView.wrappedLines.length - visibleItems) {
                    MenuView.arrowSprite.setFrame(1);
                    MenuView.arrowSprite.paintAt(graphics, 2, listCenter + (scrollBarLength >> 1) + 2 + arrowBounce[arrowPhase]);
                }
                // The bobbing phase advances once per frame and wraps after 12.
                if (++arrowPhase >= arrowBounce.length) {
                    arrowPhase = 0;
                }
            }
        }
        MenuView.drawSoftKeyLabels(graphics, backLabel, selectLabel);
    }

    /**
     * Draws the string in shadowColor at each offset in shadowOffsets, then in color at x, y on
     * top; the field shadowIndex serves as the loop counter.
     */
    private void drawShadowedText(Graphics graphics, String s, int x, int y, int anchor, int shadowColor, int color) {
        graphics.setColor(shadowColor);
        for (shadowIndex = 0; shadowIndex < shadowOffsets.length; shadowIndex++) {
            graphics.drawString(s, x + shadowOffsets[shadowIndex][0], y + shadowOffsets[shadowIndex][1], anchor);
        }

        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Moves the cursor first. On item menus it then clears active and MenuView.keyUp. On text
     * screens that have started scrolling, it shifts the text down 4 pixels.
     */
    public final void moveUp() {
        moveCursorUp();
        if (!listActive) {
            active = false;
            MenuView.keyUp = false;
            return;
        }
        if (listScrolling) {
            listScrollY += 4;
            // Undoes the step if the text would sit more than 2 pixels below listTop: from 24, +4
            // gives 28 > 26, so it returns to 24.
            if (listScrollY > listTop + 2) {
                listScrollY -= 4;
            }
        }
    }

    /**
     * Same pattern as moveUp, but on scrolling screens the text moves up 4 pixels. The checks
     * below undo the move when there is nothing more to show.
     */
    public final void moveDown() {
        moveCursorDown();
        if (!listActive) {
            active = false;
            MenuView.keyDown = false;
            return;
        }
        if (listScrolling) {
            listScrollY -= 4;
            // On the about crawl and every state from 202 upward, the extra scroll is kept with no
            // limit.
            if (state == 2 || state >= 202 || cursor >= MenuView.wrappedLines.length) {
                return;
            }
            // Text longer than a page stops moving once the cursor reaches the last full page; for
            // example, 20 lines with 9 visible stop at cursor 11.
            if (MenuView.wrappedLines.length > visibleItems) {
                if (cursor >= MenuView.wrappedLines.length - visibleItems) {
                    listScrollY += 4;
                    return;
                }
            } else if (MenuView.wrappedLines.length > visibleItems) {
                if (cursor >= MenuView.wrappedLines.length - 1) {
                    listScrollY += 4;
                }
            } else {
                // Text that fits on one page never moves down.
                listScrollY += 4;
                return;
            }
        }
    }

    /**
     * Runs the action for the current state and cursor, then clears active.
     */
    public final void select() {
            confirm();
            active = false;
    }

    public final void activate() {
        active = true;
    }

    public final void confirm() {
        switch (state) {
            // States with no case here only clear active.
            default:
                active = false;
                break;

            case 0: // '\0'
                // Remembered so back() from side selection can return to the same main menu row.
                savedCursor = cursor;
                switch (cursor) {
                    // Rows 1 and 2 both lead to side selection (states 6 and 5) with different
                    // counter values; cases 5 and 6 below handle both states alike.
                    case 1: // '\001'
                        GameStateController.counter = 1;
                        state = 6;
                        cursor = 1;
                        break;

                    case 2: // '\002'
                        GameStateController.counter = 0;
                        state = 5;
                        cursor = 1;
                        break;

                    // Row 3 starts play with both players disabled. The loadStep check chooses
                    // between screen 1 (still loading) and screen 3 via controller state 2, as in
                    // the side selection case.
                    case 3: // '\003'
                        cursor = 1;
                        MissionState.playerAEnabled = false;
                        MissionState.playerBEnabled = false;
                        GameStateController.counter = 0;
                        if (MenuView.loadStep < 100) {
                            MenuView.langLoaded = true;
                            MainCanvas.screen = 1;
                        } else {
                            MenuView.appController.setState(2);
                            MainCanvas.screen = 3;
                        }
                        break;

                    case 4: // '\004'
                        returnState = 0;
                        returnCursor = 4;
                        state = 1;
                        cursor = 1;
                        break;

                    case 5: // '\005' // Help
                        state = 4;
                        cursor = 1;
                        break;

                    // The about text starts at listBottom so it crawls in from below; confirm then
                    // moves it through the three credit screens.
                    case 6: // '\006' // Info
                        MenuView.wrappedLines = aboutText;
                        state = 2;
                        cursor = 0;
                        listActive = true;
                        listScrollY = listBottom;
                        break;
                    case 7: // Quit
                        MenuView.wrappedLines = quitGamePrompt;
                        listActive = true;
                        state = STATE_QUIT_GAME_PROMPT;
                        cursor = 0;
                        // The quit prompt starts 5 pixels into the list area and scrolls only by
                        // keys.
                        listScrollY = listTop + 5;
                        break;
                }
                break;

            case 1: // '\001'
                switch (cursor) {
                    case 1: // '\001'
                        // Difficulty cycles 0, 1, 2, 0; other rows do nothing. back() saves the
                        // choice.
                        if (++GameStateController.difficulty > 2) {
                            GameStateController.difficulty = 0;
                        }
                        break;

                    default:
                        return;
                }
                break;

            case 2: // '\002'
                state = 202;
                MenuView.wrappedLines = publisherCredits;
                cursor = 0;
                listScrollY = listBottom;
                listActive = true;
                break;

            case 3: // '\003' // === GAME MENU ===
                switch (cursor) {
                    case 1: // '\001' // Weiterspielen
                        // Resumes by restoring the screen saved in openGameMenu and clearing the
                        // menu flags.
                        MainCanvas.screen = savedMode;
                        submenuOpen = false;
                        RaycastEngine.clockRunning = false;
                        break;
                    case 2: // '\002' // Schwierigkeitsgrad
                        returnState = STATE_GAME_OPTIONS;
                        returnCursor = 2;
                        state = STATE_DIFFICULTY;
                        cursor = 1;
                        break;
                    case 3: // '\003' // Optionen
                        // Opens the quit-mission prompt. Confirming there returns to the main
                        // menu, and back returns to this row.
                        state = STATE_QUIT_MISSION_PROMPT;
                        break;
                    case 4: // '\004' // Speichern & Zurück
                        // If a saved position already exists, the overwrite prompt (205) comes
                        // first. Confirming there calls returnToMain, and back returns to this
                        // row.
                        if (MissionState.hasSavedPosition) {
                            state = 205; // Overwrite prompt
                        } else {
                            returnToMain();
                        }
                        break;
                }
                break;

            case 4: // '\004'
                // Rows 1 to 4 choose the help text. For any row below 6, the help page then opens
                // with whatever MenuView.wrappedLines holds.
                switch (cursor) {
                    case 1: // '\001'
                        MenuView.wrappedLines = controlsHelp;
                        break;

                    case 2: // '\002'
                        MenuView.wrappedLines = rulesHelp;
                        break;

                    case 3: // '\003'
                        MenuView.wrappedLines = missionsHelp;
                        break;

                    case 4: // '\004'
                        MenuView.wrappedLines = firstPersonHelp;
                        break;
                }
                if (cursor < 6) {
                    listIndex = cursor;
                    state = STATE_HELP_PAGE;
                    cursor = 0;
                    listActive = true;
                    listScrollY = listTop;
                }
                break;

            case 5: // '\005'
            case 6: // '\006'
                // Row 1 enables only player B and marks the player as marine. Row 2 enables only
                // player A and clears that mark. Row 3 enables both and leaves playerIsMarine as
                // it was.
                switch (cursor) {
                    case 1: // '\001'
                        MissionState.playerAEnabled = false;
                        MissionState.playerBEnabled = true;
                        RaycastEngine.playerIsMarine = true;
                        break;
                    case 2: // '\002'
                        MissionState.playerAEnabled = true;
                        MissionState.playerBEnabled = false;
                        RaycastEngine.playerIsMarine = false;
                        break;
                    case 3: // '\003'
                        MissionState.playerAEnabled = true;
                        MissionState.playerBEnabled = true;
                        break;
                }
                if (MenuView.loadStep < 100) {
                    MenuView.langLoaded = true;
                    MainCanvas.screen = 1;
                } else {
                    MenuView.appController.setState(2);
                    MainCanvas.screen = 3;
                }
                break;

            case STATE_QUIT_GAME_PROMPT:
                // Writes the mission slot before clearing MainCanvas.running.
                saveRecord(0);
                MainCanvas.running = false;
                break;
            case STATE_QUIT_MISSION_PROMPT:
                // Drops back to the main menu and resets the list flags, so no text screen state
                // is left behind.
                listActive = false;
                listScrolling = false;
                submenuOpen = false;
                state = STATE_MAIN;
                cursor = 1;
                break;
            case 202: // publisher credits -> licensor credits
                state = 203;
                MenuView.wrappedLines = licensorCredits;
                cursor = 0;
                listActive = true;
                listScrollY = listBottom;
                break;
            case 203: // licensor credits -> developer credits
                state = 204;
                MenuView.wrappedLines = developerCredits;
                cursor = 0;
                listActive = true;
                listScrollY = listBottom;
                break;
            case 205: // Confirm overwrite
                returnToMain();
                break;
        }
    }

    /**
     * Back key: most states return to their parent screen with the cursor on the row that opened
     * them; unlisted states ignore it.
     */
    public final void back() {
        switch (state) {
            default:
                break;

            case 1: // '\001'
                state = returnState;
                cursor = returnCursor;
                // Leaving the difficulty screen saves the settings slot, so difficulty changes
                // made here are stored.
                saveRecord(1);
                break;

            case 2: // '\002'
            case 202:
            case 203:
            case 204:
                state = STATE_MAIN;
                // Crawl screens return to the main menu's about row (6), with the crawl position
                // reset.
                cursor = 6;
                listActive = false;
                listScrolling = false;
                listScrollY = listBottom;
                break;

            case 3: // '\003'
                // Resumes play like the confirm action for row 1, but leaves submenuOpen as it is.
                MainCanvas.screen = savedMode;
                RaycastEngine.clockRunning = false;
                break;

            case 4: // '\004'
                state = STATE_MAIN;
                cursor = 5;
                listScrolling = false;
                break;

            case 5: // '\005'
            case 6: // '\006'
                state = STATE_MAIN;
                cursor = savedCursor;
                break;

            case 100:
                // Returns to the help menu on the row that opened the page.
                state = STATE_HELP;
                cursor = listIndex;
                listActive = false;
                listScrolling = false;
                break;

            case 200: // Quit
                state = STATE_MAIN;
                cursor = 7;
                listActive = false;
                listScrolling = false;
                break;
            case STATE_QUIT_MISSION_PROMPT:
                state = STATE_GAME_OPTIONS;
                cursor = 3;
                listActive = false;
                listScrolling = false;
                break;

            case 205: // Confirm overwrite -> back to GameOpts
                state = STATE_GAME_OPTIONS;
                cursor = 4;
                break;
        }
    }

    private void moveCursorUp() {
        if (listActive && !listScrolling) {
            if (--cursor < 0) {
                cursor = 0;
            }
        } else if (!listActive) {
            if (--cursor < 1) {
                cursor = 1;
            }
        }
    }

    /**
     * On text screens the cursor stops at the last line. On menus it stops at the last row, or at
     * the one before it in the cases where paint hides the last game-menu row.
     */
    private void moveCursorDown() {
        if (listActive && !listScrolling) {
            if (++cursor > MenuView.wrappedLines.length - 1) {
                cursor = MenuView.wrappedLines.length - 1;
            }
        } else if (!listActive) {
            if (GameStateController.state == 1 && state == 3) {
                if (++cursor > menuItems[state].length - 2) {
                    cursor = menuItems[state].length - 2;
                }
            } else if ((MissionState.playerAEnabled && MissionState.playerBEnabled || MissionState.selectedRow == 0) && state == 3) {
                if (++cursor > menuItems[state].length - 2) {
                    cursor = menuItems[state].length - 2;
                }
            } else if (++cursor > menuItems[state].length - 1) {
                cursor = menuItems[state].length - 1;
            }
        }
    }

    /**
     * Opens the in-game menu on row 1 and stores the current screen number, so resume and back can
     * restore it.
     */
    public final void openGameMenu(int mode) {
        submenuOpen = true;
        savedMode = mode;
        state = STATE_GAME_OPTIONS;
        cursor = 1;
        listActive = false;
    }

    /**
     * Returns to the main menu and records the selected cell as the saved position. The flag and
     * coordinates are set before MissionState.saveGame so that call sees them.
     */
    private void returnToMain() {
        submenuOpen = false;
        state = STATE_MAIN;
        cursor = 1;
        MissionState.hasSavedPosition = true;
        MissionState.savedRow = MissionState.selectedRow;
        MissionState.savedCol = MissionState.selectedCol;
        MissionState.saveGame();
    }
}
