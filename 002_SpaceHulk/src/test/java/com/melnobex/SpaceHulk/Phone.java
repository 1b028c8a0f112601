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

/** MicroEmulator headless with an in-memory record store, frames painted into a 176x208 image, and board helpers. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;
    private static boolean loaded;
    static MainCanvas screen;
    static Image image;
    static Graphics graphics;

    static void boot() throws Exception {
        // Boots once per JVM; every test shares this canvas and image.
        if (!booted) {
            Headless headless = new Headless();
            // The emulator is a private field of Headless, so it is reached by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            SpaceHulkMidlet.instance = new SpaceHulkMidlet();
            screen = new MainCanvas();
            image = Image.createImage(176, 208);
            graphics = image.getGraphics();
            booted = true;
        }
    }

    /** Every load step run once, as after the language was chosen and the splashes were over. */
    static void loaded() throws Exception {
        boot();
        if (!loaded) {
            loaded = true;
            MenuView.loadStep = 0;
            MainCanvas.loadStartTime = 1;
            MainCanvas.screen = 1;
            // There is no frame cap, so loading has to leave screen 1 or this call never returns.
            while (MainCanvas.screen == 1) {
                frame();
            }
            MenuView.langLoaded = true;
            MainCanvas.screen = 1;
            while (MainCanvas.screen == 1) {
                frame();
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
        // Drops the alpha byte so the result compares against plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** The tactical mission grid as "Play" opens it after the side choice. */
    static void grid(boolean marines, boolean genestealers) throws Exception {
        loaded();
        MissionState.playerBEnabled = marines;
        MissionState.playerAEnabled = genestealers;
        GameStateController.counter = 0;
        MenuView.appController.setState(2);
        MainCanvas.screen = 3;
    }

    /** A mission started from the grid as the player's side chose it, past its turn screen. */
    static void mission(int row, int col, boolean marines, boolean genestealers) throws Exception {
        // A fixed seed makes the mission's rolls and the computer's moves the same on every run.
        MenuView.random = new Random(7);
        // Cleared so FIRE on the grid starts a new mission instead of a saved one.
        MissionState.hasSavedPosition = false;
        grid(marines, genestealers);
        MissionState.selectedRow = row;
        MissionState.selectedCol = col;
        key(FIRE);
        frames(80);
        key(FIRE);
    }

    /** The end-turn order from the turn menu, confirmed. */
    static void endTurn() {
        key(LEFT_SOFT);
        frames(10);
        key(UP, FIRE);
        key(RIGHT_SOFT);
    }

    /** A fresh board: '#' wall, '.' floor, 'D' closed door, 'O' open door, 'E' entry point, 'X' exit, top left at (1,1). */
    static void board(String... rows) throws Exception {
        loaded();
        SystemUtil.resetUnits();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                MissionState.terrainMap[y][x] = 0;
            }
        }
        // Rows and columns are shifted by one, so row 0 and column 0 stay 0, the wall code. A row
        // longer than 63 chars runs past the 64-wide map and throws.
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // A char maps to its first index in "#....EOD..X": '#' 0, '.' 1, 'E' 5, 'O' 6, 'D'
                // 7, 'X' 10. Any other char gives -1. Positions 2, 3, 4, 8 and 9 are never
                // produced.
                MissionState.terrainMap[y + 1][x + 1] = "#....EOD..X".indexOf(rows[y].charAt(x));
            }
        }
        MissionState.selectedRow = 1;
        MissionState.selectedCol = 1;
        MissionState.turnSide = 0;
        MissionState.selectedUnitIndex = -1;
        MissionState.killCount = 0;
        MissionState.moveCount = 0;
        MissionState.reinforceCount = 0;
        for (int i = 0; i < MissionState.missionLimits.length; i++) {
            MissionState.missionLimits[i] = 0;
        }
        dice();
    }

    /** Places a unit and returns its slot. */
    static int unit(int kind, int x, int y, int facing, int type) {
        SystemUtil.placeUnit(kind, x, y, facing, new int[] {type});
        return SystemUtil.unitAt(x, y);
    }

    /** The next dice rolled come out as given; every later draw is a one. */
    static void dice(final int... faces) {
        MenuView.random = new Random() {
            int next;

            public int nextInt() {
                // Only nextInt() is overridden; Random's other methods still draw from the inner
                // generator. Faces are reduced by one: dice(6, 2) gives 5, then 1, then 0 from
                // then on.
                return next < faces.length ? faces[next++] - 1 : 0;
            }
        };
    }
}
