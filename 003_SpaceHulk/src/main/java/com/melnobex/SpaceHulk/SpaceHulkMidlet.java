/*
 * Runs the game's MIDlet lifecycle. The first startApp reads the version, builds the Game canvas,
 * shows it full screen and starts its thread, and every later startApp only clears the paused flag
 * that pauseApp sets. destroyApp drops the static references before signalling the end, and quit
 * goes through it.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpaceHulkMidlet extends MIDlet {
    public static SpaceHulkMidlet instance = null;
    public static Display display = null;
    public static String version;
    public static Game canvas = null;
    public static boolean paused = false;

    public final void startApp() {
        // The platform calls startApp again after a pause, so the null instance check keeps a
        // second canvas and thread from being built.
        if (instance == null) {
            version = this.getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "V?.??";
            }

            System.getProperty("microedition.locale");
            this.getAppProperty("language_override");
            instance = this;
            canvas = new Game();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            canvas.setFullScreenMode(true);
            canvas.startThread();
        } else {
            paused = false;
        }
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        try {
            display = null;
            Game.gameThread = null;
            canvas = null;
            instance = null;
            System.gc();
        } catch (Exception ignored) {
        } 

        // This call sits outside the try block, so the MIDlet still signals its end if clearing
        // the fields throws.
        this.notifyDestroyed();
    }

    public final void quit() {
        this.destroyApp(true);
    }
}
