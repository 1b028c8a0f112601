/*
 * Drives the game's screens from one background thread. run loads both record-store slots, then
 * repaints until running goes false. Each paint call draws the current screenId and acts on the
 * key flags kept in GameUtils: 0 is the language list, 1 the splash and loading screens, 2 the
 * menus held by GameUtils.resourceHolder, and 3 the game through GameLogic. keyPressed and
 * keyReleased only set and clear those shared flags, so a key takes effect on the next frame.
 * hideNotify and showNotify pause the loop and reset the flag and redraw state around an
 * interruption.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Space Hulk game canvas: language list, splash and loading screens, menus and the game.
 */
public final class Navigator
        extends GameCanvas
        implements Runnable {

	public Navigator() {
		super(false);
	}


	/**
	 * running has to be true before the thread starts, or run would leave its loop at once and
	 * quit the MIDlet.
	 */
	public final void startThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}


	/**
	 * A running mission (screen 3 with transitioning set) is moved to the pause menu, and resume
	 * later restores screen 3. paused then stops the repaint loop.
	 */
	public final void hideNotify() {
		if ((screenId == 3) && GameLogic.transitioning) {
			GameUtils.resourceHolder.openPauseMenu(3);
			screenId = 2;
		}
		SpaceHulkMidlet.paused = true;
	}

	/**
	 * Forces a full redraw of the map and the menu, and clears every key flag so that no flag set
	 * before the hide is still set when frames resume.
	 */
	public final void showNotify() {
		GameLogic.mapDrawn = false;
		GameLogic.mapFinished = false;
		Resources.drawnCursor = -1;
		SpaceHulkMidlet.paused = false;

		GameUtils.keyLeft = false;
		GameUtils.keyRight = false;
		GameUtils.keyUp = false;
		GameUtils.keyDown = false;
		GameUtils.keyFire = false;
		GameUtils.key0 = false;
		GameUtils.keyBack = false;
		GameUtils.leftSoftKey = false;
		GameUtils.rightSoftKey = false;
		GameUtils.keyStar = false;
		GameUtils.keyPound = false;
	}

	public final void run() {
		// Slot 0 restores campaign progress and slot 1 restores difficulty and languageIndex
		// before the first frame, so the language list opens on the saved language.
		GameUtils.resourceHolder.loadSlot(0);
		GameUtils.resourceHolder.loadSlot(1);

		screenId = 0;

		while (running) {
			// While paused, no frame is drawn, but the loop keeps polling until showNotify clears
			// the flag.
			if (!SpaceHulkMidlet.paused) {

				try {
					// The loading screen runs without a pause, so loader stages follow each other
					// as fast as paint allows. Other screens wait sleepMillis (40 ms by default)
					// per frame.
					if (screenId != 1) {
						Thread.sleep(sleepMillis);
					}
				} catch (Exception e) {
				}
				try {
					repaint();
				} catch (Exception e) {
				}
			}
		}

		// Reached once running is cleared, either by Exit on the language list or by confirming
		// the quit question in the menus.
		SpaceHulkMidlet.instance.quit();
	}

	public final void paint(Graphics g) {
		switch (screenId) {
			case 0: {
				// language selection
				g.setClip(0, 0, 128, 128);
				g.setColor(16777215);
				g.fillRect(0, 0, 128, 128);

				g.setFont(Resources.defaultFont);
				for (int i = 0; i < languageNames.length; i++) {
					if (i == languageIndex) {
						g.setColor(0);
					} else {
						g.setColor(175, 175, 175);
					}
					// Row i is centred with anchor HCENTER|TOP at y = lineHeight * (i + 1). With 5
					// languages lineHeight is 18, so the rows sit at y 18 to 90.
					g.drawString(languageNames[i], 64, lineHeight * (i + 1), 17);
				}
				g.setColor(0);

				// The select and exit labels change corners when the soft keys are swapped.
				// Anchors 36 and 40 pin a label to the bottom-left or bottom-right corner.
				if (GameUtils.softKeysSwapped) {
					g.drawString(selectLabels[languageIndex], 2, 126, 36);
					g.drawString(exitLabels[languageIndex], 126, 126, 40);
				} else {
					g.drawString(selectLabels[languageIndex], 126, 126, 40);
					g.drawString(exitLabels[languageIndex], 2, 126, 36);
				}

				if (GameUtils.keyDown) {
					GameUtils.keyDown = false;
					// Moves clamp at the ends instead of wrapping: Down on the last language
					// undoes its own increment, and Up on the first does the same.
					if (++languageIndex >= languageNames.length) {
						languageIndex--;
					}
				} else if (GameUtils.keyUp) {
					GameUtils.keyUp = false;
					if (--languageIndex < 0) {
						languageIndex++;
					}
				}

				// Exit stops the run loop, which then quits the MIDlet.
				if (GameUtils.consumeBackKey()) {
					running = false;
					return;
				}
				if (!GameUtils.consumeSelectKey() && !GameUtils.keyFire) {
					break;
				}
				GameUtils.keyFire = false;
				// The chosen language is written to the settings slot at once, together with the
				// current difficulty.
				GameUtils.resourceHolder.saveSlot(1);
				screenId = 1;
				return;
			}
			case 1: {
				// splash screens, then the loading screen with its progress bar

				if (!GameUtils.loadStep()) {
					// -1 marks the startup screen as not yet begun. The first frame records the
					// time and loads the three images; an image that fails to load stays null and
					// is then skipped.
					if (stateStartTime == -1L) {
						stateStartTime = System.currentTimeMillis();
						try {
							startupAsset1 = Image.createImage("/splashTHQ.png");
							startupAsset2 = Image.createImage("/splash40K.png");
							startupAsset3 = Image.createImage("/splashLogo.png");
						} catch (Exception e) {
						}
					}
					// Timeline from stateStartTime: the first image shows from 0 to 4000 ms, the
					// second until 8000 ms, and then the loading bar. loadStep still runs on every
					// frame meanwhile.
					if (System.currentTimeMillis() - stateStartTime < splashDelay) {
						g.setColor(16777215);
						g.fillRect(0, 0, 128, 128);
						if (startupAsset1 != null) {
							g.drawImage(startupAsset1, 64, 64, 1 | 2);
						}
						return;
					}
					if (System.currentTimeMillis() - stateStartTime < minStateDuration) {
						g.setColor(16777215);
						g.fillRect(0, 0, 128, 128);
						if (startupAsset2 != null) {
							g.drawImage(startupAsset2, 64, 64, 1 | 2);
						}
						return;
					}
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					if (startupAsset3 != null) {
						g.drawImage(startupAsset3, 64, 8, 1 | 16);
					}
					g.setColor(2245666);
					g.fillRect(12, 100, 104, 12);

					// The bar takes a different colour once loading has reported an error.
					if (GameUtils.loadError) {
						g.setColor(16711680);
					} else {
						g.setColor(2284834);
					}

					// the stages before the menu, then the stages after it, each across the bar
					if (GameUtils.loadStepIndex < 51) {
						// Steps 0 to 50 fill the bar at two pixels each, up to 100 px inside the
						// 104 px frame. Later steps restart it from the index minus 50, so step 75
						// gives 50 px. The 2 px floor keeps the bar visible at step 0.
						barWidth = GameUtils.loadStepIndex << 1;
					} else {
						barWidth = GameUtils.loadStepIndex - 50 << 1;
					}
					if (barWidth < 2) {
						barWidth = 2;
					}
					g.fillRect(14, 102, barWidth, 8);
					// Two 2 px stripes are drawn over the bar's top and bottom edges.
					g.setColor(1153297);
					g.fillRect(14, 102, barWidth, 2);
					g.setColor(1162001);
					g.fillRect(14, 108, barWidth, 2);

					return;
				}
				break;
			}
			case 2: {


				if (GameUtils.resourceHolder.active) {
					// The non-short-circuit | still calls consumeSelectKey when fire is already
					// set, so a pending select press is consumed along with it. Only one key is
					// handled per frame.
					if (GameUtils.keyFire | GameUtils.consumeSelectKey()) {
						GameUtils.keyFire = false;
						GameUtils.resourceHolder.dismiss();
					} else if (GameUtils.keyLeft) {
						// Left and right do nothing in the menus, but they are cleared so they
						// cannot hold off reactivation below.
						GameUtils.keyLeft = false;
					} else if (GameUtils.keyRight) {
						GameUtils.keyRight = false;
					} else if (GameUtils.keyUp) {
						GameUtils.resourceHolder.keyUp();
					} else if (GameUtils.keyDown) {
						GameUtils.resourceHolder.keyDown();
					} else if (GameUtils.keyBack | GameUtils.consumeBackKey()) {
						GameUtils.keyBack = false;
						GameUtils.resourceHolder.goBack();
					}
				} else if ((!GameUtils.keyLeft) && (!GameUtils.keyRight) && (!GameUtils.keyUp) && (!GameUtils.keyDown) && (!GameUtils.keyFire)) {
					GameUtils.resourceHolder.show();
				}
				g.setClip(0, 0, 128, 128);
				// render skips redrawing by itself when the selection has not changed.
				GameUtils.resourceHolder.render(g);

				break;
			}

			case 3: {
				// the campaign grid, or the mission once one is started
				if (GameLogic.transitioning) {
					GameLogic.updateGame();
					GameLogic.render(g);
				} else {
					GameLogic.handleInput();
					GameLogic.drawGrid(g);
				}
				break;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		switch (this.keyCode) {
			// -7 and -6 are taken as the right and left soft keys and exclude each other: pressing
			// one clears the other. Both return before getGameAction is asked.
			case -7: {
				GameUtils.rightSoftKey = true;
				GameUtils.leftSoftKey = false;
				return;
			}
			case -6: {
				GameUtils.rightSoftKey = false;
				GameUtils.leftSoftKey = true;
				return;
			}
		}
		// Digit, star and pound codes are checked first. Any other key falls back to its game
		// action, so arrow and select keys set the same flags as 2, 4, 5, 6 and 8.
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
			case 35: {
				GameUtils.keyPound = true;
				return;
			}
			case 42: {
				GameUtils.keyStar = true;
				return;
			}
			case 48: {
				GameUtils.key0 = true;
				return;
			}
			case 50: {
				GameUtils.keyUp = true;
				return;
			}
			case 52: {
				GameUtils.keyLeft = true;
				return;
			}
			case 53: {
				GameUtils.keyFire = true;
				return;
			}
			case 54: {
				GameUtils.keyRight = true;
				return;
			}
			case 56: {
				GameUtils.keyDown = true;
				return;
			}
			case -76: {
				GameUtils.keyBack = true;
				return;
			}
		}
		switch (gameAction) {
			case Canvas.UP: {
				GameUtils.keyUp = true;
				break;
			}
			case Canvas.FIRE: {
				GameUtils.keyFire = true;
				break;
			}
			case Canvas.DOWN: {
				GameUtils.keyDown = true;
				break;
			}
			case Canvas.LEFT: {
				GameUtils.keyLeft = true;
				break;
			}
			case Canvas.RIGHT: {
				GameUtils.keyRight = true;
				break;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		this.keyCode = keyCode;
		// Release mirrors keyPressed, except that releasing a soft key clears only its own flag.
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
			case -7: {
				GameUtils.rightSoftKey = false;
				return;
			}
			case -6: {
				GameUtils.leftSoftKey = false;
				return;
			}
			case 35: {
				GameUtils.keyPound = false;
				return;
			}
			case 42: {
				GameUtils.keyStar = false;
				return;
			}
			case 48: {
				GameUtils.key0 = false;
				return;
			}
			case 50: {
				GameUtils.keyUp = false;
				return;
			}
			case 52: {
				GameUtils.keyLeft = false;
				return;
			}
			case 53: {
				GameUtils.keyFire = false;
				return;
			}
			case 54: {
				GameUtils.keyRight = false;
				return;
			}
			case 56: {
				GameUtils.keyDown = false;
				return;
			}
			case -76: {
				GameUtils.keyBack = false;
				return;
			}
		}
		switch (gameAction) {
			case Canvas.UP: {
				GameUtils.keyUp = false;
				break;
			}
			case Canvas.FIRE: {
				GameUtils.keyFire = false;
				break;
			}
			case Canvas.DOWN: {
				GameUtils.keyDown = false;
				break;
			}
			case Canvas.LEFT: {
				GameUtils.keyLeft = false;
				break;
			}
			case Canvas.RIGHT: {
				GameUtils.keyRight = false;
				break;
			}
		}
	}

	public static Thread gameThread;

	/**
	 * volatile because it is cleared from paint and the menu code on the display thread while the
	 * game thread's loop reads it.
	 */
	public static volatile boolean running;

	public static int sleepMillis = 40;

	/**
	 * 0 is the language list, 1 splash and loading, 2 the menus and 3 the game. Resources sets it
	 * to leave the menus.
	 */
	public static int screenId = 0;

	/**
	 * Index into the parallel language arrays below; it is saved in slot 1.
	 */
	public static int languageIndex;

	static final String[] languageNames = {
			"English",
			"Fran\u00E7ais", "Italiano", "Deutsch",
			"Espa\u00F1ol"
	};

	static final String[] selectLabels = {
			"Select",
			"S\u00E9lect.", "Sel.", "Ausw.", "Selec."
	};

	static final String[] exitLabels = {
			"Exit",
			"Quitter", "Esci", "Beenden", "Salir"
	};

	static final String[] languageCodes = {
			"en",
			"fr", "it", "de", "es"
	};

	/**
	 * 128 / (5 + 2) = 18 px per language row.
	 */
	static final int lineHeight = 128 / (languageNames.length + 2);

	private int keyCode;

	private int gameAction;

	private int barWidth;

	public static Image startupAsset1;

	public static Image startupAsset2;

	public static Image startupAsset3;

	/**
	 * Stays -1 until the startup screen's first frame.
	 */
	public static long stateStartTime = -1L;

	private int splashDelay = 4000;

	/**
	 * Both delays count from stateStartTime, so the second image shows for minStateDuration minus
	 * splashDelay, which is 4000 ms.
	 */
	public static int minStateDuration = 8000;

}
