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

/** MicroEmulator headless with an in-memory record store, frames painted into a 208x208 image, and board helpers. */
final class Phone {

    /**
     * These go straight to Game.keyPressed, so they must match the codes Game compares against.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;
    private static boolean loaded;
    static Game screen;
    static Image image;
    static Graphics graphics;

    /**
     * Runs once per JVM, so every test shares one emulator, one canvas and the game's static
     * state. The emulator field is reached by reflection to pass "--rms memory", which keeps
     * record stores in memory instead of in files.
     */
    static void boot() throws Exception {
        if (!booted) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            SpaceHulkMidlet.instance = new SpaceHulkMidlet();
            screen = new Game();
            image = Image.createImage(208, 208);
            graphics = image.getGraphics();
            booted = true;
        }
    }

    /** Every load step run once, as after the language was chosen and the splashes were over. */
    static void loaded() throws Exception {
        boot();
        if (!loaded) {
            loaded = true;
            GameAssets.loadStage = 0;
            Game.timerStart = 1;
            Game.state = 1;
            while (Game.state == 1) {
                frame();
            }
            GameAssets.langLoaded = true;
            Game.state = 1;
            while (Game.state == 1) {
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
        // The mask drops alpha, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** The tactical mission grid as "Play" opens it after the side choice. */
    static void grid(boolean marines, boolean genestealers) throws Exception {
        loaded();
        CreditsText.secondSideSelected = marines;
        CreditsText.firstSideSelected = genestealers;
        GameSetup.gameType = 0;
        GameAssets.screenManager.setScreen(2);
        Game.state = 3;
    }

    /** A mission started from the grid as the player's side chose it, past its turn screen. */
    static void mission(int row, int col, boolean marines, boolean genestealers) throws Exception {
        // A fixed seed makes the dice and the computer's moves repeat from run to run.
        GameAssets.random = new Random(7);
        CreditsText.hasSavedGame = false;
        grid(marines, genestealers);
        CreditsText.currentMission = row;
        CreditsText.currentStage = col;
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
}
