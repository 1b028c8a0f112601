/*
 * Holds the menu system that Navigator's screen 2 drives each frame. render draws the current menu
 * screen, keyUp and keyDown move the cursor, select acts on the highlighted entry and goBack
 * returns to the screen that opened it. Menu state sits in static fields (screen, cursor,
 * drawnCursor, inList) that GameLogic and Navigator read and reset directly. Screens 0 to 4 are
 * drawn from menuTexts[screen]; 2, 100 and 200 are scrolling text lists; 201 and 205 show a
 * confirmation text. saveSlot and loadSlot move fixed byte layouts between the game state and one
 * record per slot through a shared 256-byte buffer.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The menus (main, options, about, pause, help), their texts, and the record-store slots:
// 0 the campaign progress and the saved game's place, 1 the settings.
public final class Resources {

    // Shared font used by all menu screens and game texts.
    public static Font defaultFont = Font.getFont(0, 1, 8);
    /**
     * Current menu screen: 0 main, 1 options, 2 about, 3 pause, 4 help, 100 help text, 200 quit
     * question, 201 and 205 confirmations.
     */
    public static int screen;
    /**
     * Index into menuTexts[screen]. Entry 0 is the title, so the menus keep the cursor at 1 or
     * more, while text lists set it to 0.
     */
    public static int cursor;
    // the selection last drawn; -1 draws the menu again
    public static int drawnCursor = -1;
    /**
     * Set while a text list is shown: render redraws on every frame and keyUp and keyDown return
     * at once.
     */
    public static boolean inList;
    /**
     * The screen and entry that goBack restores from the options screen: main entry 3 or pause
     * entry 2.
     */
    int returnScreen;
    int returnIndex;
    /**
     * The help entry whose text is open; goBack restores it from screen 100.
     */
    int listCursor;
    int labelY;
    /**
     * Top of the menus and text lists. bottomMargin bounds the text lists and is the baseline for
     * the difficulty name.
     */
    private int topMargin = 8;
    private int bottomMargin = 112;
    /**
     * When false, Navigator ignores menu keys until all direction and fire flags are clear, and
     * then calls show.
     */
    public boolean active;
    public static String[][][] menuTexts;
    public static String[] difficultyNames;
    public static String[] rulesText;
    public static String[] controlsText;
    public static String[] aboutText;
    public static String[] quitQuestion;
    /**
     * Soft key labels for drawSoftKeys, -1 for none, picked per screen on each render.
     */
    private int leftKey = -1;
    private int rightKey = -1;
    private RecordStore store = null;
    private int readPos;
    private int writePos;
    /**
     * Shared by both slots. Slot 0 needs every cell of both grids plus 5 bytes, all within 256.
     */
    private byte[] buffer = new byte[256];
    /**
     * The main menu entry chosen last.
     */
    public static int savedCursor;
    /**
     * The screenId that resume restores.
     */
    public static int pendingState;

    /**
     * The menu opens on main screen entry 1, the first entry below the title.
     */
    public Resources() {
        active = true;
        screen = 0;
        cursor = 1;
    }

    public final void saveSlot(int slot) {
        try {
            // Each slot has its own store, named with the slot number appended.
            String id = new StringBuffer().append("SpaceHulkRMS").append(slot).toString();
            writePos = 0;
            switch (slot) {
                // Slot 0 layout: gridAlpha row by row, then gridBeta, then savedRow, savedCol and
                // three flags stored as 0 or 1. loadSlot reads in the same order, so the two must
                // change together.
                case 0:
                {
                    for (int i = 0; i < GameLogic.gridAlpha.length; i++) {
                        for (int j = 0; j < GameLogic.gridAlpha[i].length; j++) {
                            buffer[writePos++] = GameLogic.gridAlpha[i][j];
                        }
                    }
                    for (int i = 0; i < GameLogic.gridBeta.length; i++) {
                        for (int j = 0; j < GameLogic.gridBeta[i].length; j++) {
                            buffer[writePos++] = GameLogic.gridBeta[i][j];
                        }
                    }
                    // Each value keeps only its low byte, so a value outside -128..127 comes back
                    // changed.
                    buffer[writePos++] = (byte)GameLogic.savedRow;
                    buffer[writePos++] = (byte)GameLogic.savedCol;
                    buffer[writePos++] = (byte)(GameLogic.savedHotSeat ? 1 : 0);
                    buffer[writePos++] = (byte)(GameLogic.savedSide1 ? 1 : 0);
                    buffer[writePos++] = (byte)(GameLogic.hasSave ? 1 : 0);
                }
                break;
                case 1:
                {
                    // Slot 1 is two bytes; for example, difficulty 2 and language 3 give {2, 3}.
                    buffer[writePos++] = (byte)GameLogic.difficulty;
                    buffer[writePos++] = (byte)Navigator.languageIndex;
                }
                break;
            }
            // The first record added to a fresh store gets id 1. Later saves overwrite that record
            // with the new length.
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

    public final boolean loadSlot(int slot) {
        try {
            String id = new StringBuffer().append("SpaceHulkRMS").append(slot).toString();
            // With false, a missing store throws instead of being created, which ends in the catch
            // below.
            store = RecordStore.openRecordStore(id, false);
            // An empty store leaves every value as it was and reports false.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                // The record is copied to the start of buffer; a record longer than 256 bytes
                // would throw and fall to the catch.
                store.getRecord(1, buffer, 0);
                store.closeRecordStore();
            }
            readPos = 0;
            switch (slot) {
                case 0:
                {
                    for (int i = 0; i < GameLogic.gridAlpha.length; i++) {
                        for (int j = 0; j < GameLogic.gridAlpha[i].length; j++) {
                            GameLogic.gridAlpha[i][j] = buffer[readPos++];
                        }
                    }
                    for (int i = 0; i < GameLogic.gridBeta.length; i++) {
                        for (int j = 0; j < GameLogic.gridBeta[i].length; j++) {
                            GameLogic.gridBeta[i][j] = buffer[readPos++];
                        }
                    }
                    GameLogic.savedRow = buffer[readPos++];
                    GameLogic.savedCol = buffer[readPos++];
                    // A flag is true only for a stored 1.
                    GameLogic.savedHotSeat = buffer[readPos++] == 1;
                    GameLogic.savedSide1 = buffer[readPos++] == 1;
                    GameLogic.hasSave = buffer[readPos++] == 1;
                }
                break;
                case 1:
                {
                    GameLogic.difficulty = buffer[readPos++];
                    Navigator.languageIndex = buffer[readPos++];
                }
                break;
            }
            return true;
        } catch (Exception e) {
            // A missing settings slot is written from the current values.
            if (slot != 0) {
                saveSlot(slot);
            }
            // Slot 0 is left as it was, and the caller gets false either way.
            return false;
        }
    }

    public final void render(Graphics g) {
        // Soft key labels are chosen on every call, even when nothing is redrawn.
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
            case 100:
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
        // The menu is redrawn only when the selection differs from the last one drawn or a text
        // list is open. Code that changes screen while cursor may stay equal must reset
        // drawnCursor.
        if (!inList && drawnCursor == cursor) {
            return;
        }
        drawnCursor = cursor;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setFont(defaultFont);
        switch (screen) {
            case 2:
            case 100:
            case 200:
                // These screens show the wrapped lines that showText set up.
                GameUtils.drawScrollList(g, false);
                break;
            case 201:
                // Screens 201 and 205 show the pause menu's text groups 3 and 4 as confirmations.
                GameUtils.drawOutlinedLines(g, menuTexts[3][3], defaultFont, 64, 40, 17, 0xffffff, 0);
                break;
            case 205:
                GameUtils.drawOutlinedLines(g, menuTexts[3][4], defaultFont, 64, 40, 17, 0xffffff, 0);
                break;
            default:
                labelY = topMargin;
                if (screen == 0) {
                    // The main screen starts one line plus 3 px higher than the other screens.
                    labelY -= defaultFont.getHeight() + 3;
                }
                for (i = 0; i < menuTexts[screen].length; i++) {
                    // Every entry is drawn except the pause menu's last one when both sides are
                    // chosen or sideGridCursor is 0; keyDown stops short of it in the same case.
                    if (((!GameLogic.playerSide2 || !GameLogic.playerSide1)
                            && GameLogic.sideGridCursor != 0) || screen != 3 || i != menuTexts[screen].length - 1) {
                        // An entry may span several lines, each one font height plus 2 px below
                        // the previous.
                        for (int j = 0; j < menuTexts[screen][i].length; j++) {
                            GameUtils.drawOutlinedText(g, menuTexts[screen][i][j], defaultFont, 64, labelY, 17, i == cursor ? 0xffff00 : 0xcccccc, 0);
                            labelY += defaultFont.getHeight() + 2;
                        }
                        // Under the title of every screen but the main one, a rule is drawn and 3
                        // px are added; other entries get 1 px.
                        if (screen > 0 && i == 0) {
                            g.setColor(0xcccccc);
                            g.drawLine(12, labelY - 2, 116, labelY - 2);
                            labelY += 3;
                        } else {
                            labelY++;
                        }
                    }
                }
                break;
        }
        if (screen == 1) {
            // The options screen shows the current difficulty name at the bottom, with anchor
            // HCENTER|BOTTOM.
            GameUtils.drawOutlinedText(g, difficultyNames[GameLogic.difficulty], defaultFont, 64, bottomMargin, 33, 0xffffff, 0);
        }
        GameUtils.drawSoftKeys(g, leftKey, rightKey);
    }

    public final void keyUp() {
        if (inList) {
            return;
        }
        // The cursor stops at 1 because entry 0 is the title. Clearing active and the flag makes
        // one press move one step.
        cursor--;
        if (cursor < 1) {
            cursor = 1;
        }
        active = false;
        GameUtils.keyUp = false;
    }

    public final void keyDown() {
        if (inList) {
            return;
        }
        // Clamps at the last entry, e.g. at entry 6 on a main menu of seven groups.
        cursor++;
        if (cursor > menuTexts[screen].length - 1) {
            cursor = menuTexts[screen].length - 1;
        }
        // The last entry of the pause menu is hidden for both sides and in training.
        if (screen == 3 && ((GameLogic.playerSide2 && GameLogic.playerSide1) || GameLogic.sideGridCursor == 0)
                && cursor > menuTexts[screen].length - 2) {
            cursor = menuTexts[screen].length - 2;
        }
        active = false;
        GameUtils.keyDown = false;
    }

    public final void dismiss() {
        // select runs first, and clearing drawnCursor then redraws whatever screen it leaves
        // current.
        select();
        active = false;
        drawnCursor = -1;
    }

    public final void show() {
        active = true;
    }

    private void showText(String[] text, int listScreen) {
        GameUtils.wrappedLines = text;
        GameUtils.drawScrollListBounded(null, true, topMargin, bottomMargin);
        screen = listScreen;
        cursor = 0;
        inList = true;
    }

    private void startGrid(boolean marines) {
        GameLogic.playerSide1 = marines;
        GameLogic.playerSide2 = !marines;
        // The stages from 51 wait for a side. If loadStepIndex is still below 100, the loading
        // screen takes over again; otherwise the side grid opens at once.
        if (GameUtils.loadStepIndex < 100) {
            Navigator.screenId = 1;
        } else {
            GameLogic.selectSideGrid();
            Navigator.screenId = 3;
        }
    }

    public final void select() {
        switch (screen) {
            case 0:
                savedCursor = cursor;
                switch (cursor) {
                    case 1:
                        startGrid(true);
                        break;
                    case 2:
                        startGrid(false);
                        break;
                    case 3:
                        returnScreen = 0;
                        // Options returns to main entry 3, the entry that opened it.
                        returnIndex = 3;
                        screen = 1;
                        cursor = 1;
                        break;
                    case 4:
                        screen = 4;
                        cursor = 1;
                        break;
                    case 5:
                        if (aboutText == null) {
                            // the about text is read by the loader's stage 51, the first of those that wait for a side
                            GameUtils.loadStep();
                        }
                        showText(aboutText, 2);
                        break;
                    case 6:
                        showText(quitQuestion, 200);
                        break;
                }
                break;
            case 1:
                // Difficulty cycles: with three names, 2 would wrap to 0.
                GameLogic.difficulty++;
                if (GameLogic.difficulty > difficultyNames.length - 1) {
                    GameLogic.difficulty = 0;
                }
                break;
            case 3:
                switch (cursor) {
                    case 1:
                        resume();
                        break;
                    case 2:
                        returnScreen = 3;
                        returnIndex = 2;
                        screen = 1;
                        cursor = 1;
                        break;
                    case 3:
                        screen = 201;
                        break;
                    case 4:
                        // With a save present, the player must confirm on screen 205 before
                        // beginGame runs.
                        if (GameLogic.hasSave) {
                            screen = 205;
                        } else {
                            beginGame();
                        }
                        break;
                }
                break;
            case 4:
                listCursor = cursor;
                // Entry 1 opens the rules and any other entry opens the controls; listCursor
                // remembers which entry it was.
                showText(cursor == 1 ? rulesText : controlsText, 100);
                break;
            case 200:
                // Quitting writes campaign progress to slot 0, then stops Navigator's loop, which
                // quits the MIDlet.
                saveSlot(0);
                Navigator.running = false;
                break;
            case 201:
                screen = 0;
                cursor = 1;
                break;
            case 205:
                beginGame();
                break;
            default:
                // Select in the about and help text lists only deactivates the menu until the keys
                // are released.
                active = false;
                break;
        }
    }

    public final void goBack() {
        // Forces a redraw, because the new screen may reuse the old cursor value.
        drawnCursor = -1;
        switch (screen) {
            case 1:
                screen = returnScreen;
                cursor = returnIndex;
                // Leaving options stores the difficulty and language in the settings slot.
                saveSlot(1);
                break;
            case 2:
                screen = 0;
                // Each return puts the cursor on the entry that opened the screen, here About.
                cursor = 5;
                // Clearing inList lets the cursor check in render and the moves in keyUp and
                // keyDown apply again.
                inList = false;
                break;
            case 3:
                resume();
                break;
            case 4:
                screen = 0;
                cursor = 4;
                break;
            case 100:
                screen = 4;
                cursor = listCursor;
                inList = false;
                break;
            case 200:
                screen = 0;
                cursor = 6;
                inList = false;
                break;
            case 201:
                screen = 3;
                cursor = 3;
                break;
            case 205:
                screen = 3;
                cursor = 4;
                break;
        }
    }

    public final void openPauseMenu(int desiredState) {
        // hideNotify passes 3, the game screen, so resume goes back into the mission.
        pendingState = desiredState;
        screen = 3;
        cursor = 1;
        inList = false;
    }

    private void resume() {
        // screen stays 3 here; openPauseMenu resets screen, cursor and inList when the pause menu
        // is opened again.
        Navigator.screenId = pendingState;
        // the game is drawn again in full, its open menu too
        GameLogic.lastMenuCursor = -1;
    }

    private void beginGame() {
        // The menu is put back on main entry 1, and the current grid position is recorded as the
        // saved place before writeSave runs.
        screen = 0;
        cursor = 1;
        GameLogic.hasSave = true;
        GameLogic.savedRow = GameLogic.sideGridCursor;
        GameLogic.savedCol = GameLogic.sideGridColumn;
        GameLogic.writeSave();
    }
}
