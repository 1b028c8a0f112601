package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Space Hulk MIDlet.
 */
public class SpaceHulkMidlet
        extends MIDlet {

	/** Static singleton instance of the MIDlet. */
	public static SpaceHulkMidlet instance = null;

	/** The display for this MIDlet. */
	public static Display display;

	/** Static version string. Read from the MIDlet descriptor. */
	public static String version;

	public static Navigator canvas;

	public static boolean paused;

	/**
	 * MIDlet entry point. On later calls it only clears the pause flag.
	 */
	public final void startApp() {
		if (instance == null) {

			version = getAppProperty("MIDlet-Version");
			if (version == null) {
				version = "V?.??";
			}

			instance = this;
			canvas = new Navigator();
			// The display is fetched only after instance is set.
			display = Display.getDisplay(SpaceHulkMidlet.instance);

			display.setCurrent(canvas);
			// Full-screen mode is set after the canvas is made current, then the game thread
			// starts.
			canvas.setFullScreenMode(true);
			canvas.startThread();
			return;
		}
		paused = false;
	}

	public final void pauseApp() {
		paused = true;
	}

	/**
	 * Clearing instance lets startApp's first-call branch build everything again.
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			display = null;
			Navigator.gameThread = null;
			canvas = null;
			instance = null;

			System.gc();
		} catch (Exception e) {
		}

		notifyDestroyed();
	}

	/**
	 * Called from the game thread once its loop ends.
	 */
	public final void quit() {
		destroyApp(true);
	}
}
