package com.melnobex.SpaceHulk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Build 004 in MicroEmulator, headless with an in-memory record store, frames painted on a 128x128 image. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;
    static Navigator screen;
    static Image image;
    static Graphics graphics;

    /**
     * There is one emulator per JVM. Later calls reuse it.
     */
    static void boot() throws Exception {
        if (!booted) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so the field is reached by
            // reflection to pass "--rms memory". That keeps record stores in memory instead of on
            // disk.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            SpaceHulkMidlet.instance = new SpaceHulkMidlet();
            screen = new Navigator();
            image = Image.createImage(128, 128);
            graphics = image.getGraphics();
            booted = true;
        }
    }

    /** Every load stage run, as after the language was chosen, the splashes were over and a side was picked. */
    static void loaded() throws Exception {
        boot();
        if (GameUtils.loadStepIndex <= 100) {
            GameUtils.loadStepIndex = 0;
            GameUtils.nameLoaded = false;
            GameUtils.textHolder = new TextHolder();
            Navigator.stateStartTime = 0;
            Navigator.screenId = 1;
            // A stage index above 100 means loading is done. screenId is forced back to 1 each
            // frame so the loader keeps running.
            while (GameUtils.loadStepIndex <= 100) {
                frame();
                Navigator.screenId = 1;
            }
        }
    }

    static void frame() {
        screen.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** One key pressed for a frame, then released for a frame. */
    static void key(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
            frame();
            screen.keyReleased(codes[i]);
            frame();
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped.
        return rgb[0] & 0xffffff;
    }

    /** The main menu, its first entry chosen. */
    static void menu() throws Exception {
        loaded();
        Navigator.screenId = 2;
        Resources.screen = 0;
        Resources.cursor = 1;
        Resources.drawnCursor = -1;
        frame();
    }

    /** The mission grid of the side picked in the main menu. */
    static void grid(boolean marines) throws Exception {
        menu();
        if (!marines) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** A mission started from the grid, past its briefing. */
    static void mission(int row, int col, boolean marines) throws Exception {
        GameUtils.random = new Random(7);
        GameLogic.hasSave = false;
        grid(marines);
        GameLogic.sideGridCursor = row;
        GameLogic.sideGridColumn = col;
        key(FIRE);
        frames(40);
        key(RIGHT_SOFT);
    }

    /** The end-turn order from the turn menu, confirmed. */
    static void endTurn() {
        key(LEFT_SOFT);
        frames(10);
        key(UP, FIRE);
        key(RIGHT_SOFT);
    }

    /** A fresh board: '#' wall, '.' floor, 'D' closed door, 'E' entry point, top left at (1,1). */
    static void board(String... rows) throws Exception {
        loaded();
        Board.resetBoard();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // The board is cleared to wall across all 48 rows and 64 columns.
                GameLogic.tileMap[y][x] = 0;
            }
        }
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // The index in this string is the tile value: '#' 0, '.' 1, 'E' 5, 'D' 7. Any
                // other character gives -1.
                GameLogic.tileMap[y + 1][x + 1] = "#....E.D".indexOf(rows[y].charAt(x));
            }
        }
        GameLogic.buildTileMap(GameLogic.tileMap);
        GameLogic.markedTiles = null;
        GameLogic.activeSide = 0;
        GameLogic.selectedUnitIndex = -1;
        GameLogic.unitsKilled = 0;
        dice();
    }

    /** Places a unit and returns its slot. */
    static int unit(int kind, int x, int y, int facing, int type) {
        Board.spawnUnit(kind, x, y, facing, new int[] {type});
        return Board.unitAt(x, y);
    }

    /** The next dice rolled come out as given; every later draw is a one. */
    static void dice(final int... faces) {
        // Only nextInt() is replaced. A face is returned less one, and 0 once the faces run out,
        // so a caller that adds one reads the face, or a one after that.
        GameUtils.random = new Random() {
            int next;

            public int nextInt() {
                return next < faces.length ? faces[next++] - 1 : 0;
            }
        };
    }
}
