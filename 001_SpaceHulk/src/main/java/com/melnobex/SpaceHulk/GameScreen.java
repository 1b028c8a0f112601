package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

/**
 * Space Hulk game canvas.
 */
public final class GameScreen
        extends GameCanvas
        implements Runnable {

	public GameScreen() {
		// Passing false keeps the keyPressed and keyReleased callbacks firing, which all input
		// here relies on.
		super(false);
	}


	public final void startThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}


	public final void hideNotify() {
		// Hiding mid-game, unless on mission select (state 2), queues menu screen 3 and drops to
		// phase 2, so the game comes back to the menu.
		if ((phase == 3) && (ScreenManager.state != 2)) {
			MenuScreen.busy = true;
			MenuScreen.pendingState = 3;
			MenuScreen.screen = 3;
			MenuScreen.selectedIndex = 1;
			MenuScreen.inList = false;
			phase = 2;
		}
		SpaceHulkMidlet.paused = true;

		try {
			if (GameAssets.musicPlayer != null) {
				GameAssets.musicPlayer.stop();
			}
		} catch (MediaException e) {
		}

		if (phase == 1) {
			// Loading resumes a little earlier after an interruption: a stage above 44 falls to
			// 44, otherwise it steps back 3 with a floor of 0 (20 becomes 17, 2 becomes 0).
			if (GameAssets.loadStage > 44) {
				GameAssets.loadStage = 44;
			} else {
				GameAssets.loadStage -= 3;
				if (GameAssets.loadStage < 0) {
					GameAssets.loadStage = 0;
				}
			}
		}
	}

	public final void showNotify() {
		MissionController.mapDrawn = false;
		MissionController.mapReady = false;
		SpaceHulkMidlet.paused = false;
		GameAssets.musicPlaying = false;

		// Releases that happen while hidden are never delivered, so every key flag is cleared to
		// stop keys sticking.
		GameAssets.keyLeft = false;
		GameAssets.keyRight = false;
		GameAssets.keyUp = false;
		GameAssets.keyDown = false;
		GameAssets.fireHeld = false;
		GameAssets.key0 = false;
		GameAssets.key1 = false;
		GameAssets.key2 = false;
		GameAssets.key3 = false;
		GameAssets.key4 = false;
		GameAssets.key6 = false;
		GameAssets.key7 = false;
		GameAssets.key8 = false;
		GameAssets.key9 = false;
		GameAssets.keyBack = false;
		GameAssets.leftSoftPressed = false;
		GameAssets.rightSoftPressed = false;
		GameAssets.keyStar = false;
		GameAssets.keyPound = false;
	}

	public final void run() {
		GameAssets.textData.loadAllSlots();


		phase = 0;

		GameAssets.initStars();

		while (running) {
			if (!SpaceHulkMidlet.paused) {

				try {
					// Phase 1 runs without sleeping, so each repaint loads the next asset as fast
					// as painting allows.
					if (phase != 1) {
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

		// Reached once running is false; music is stopped before the MIDlet is destroyed.
		GameAssets.stopMusic();
		SpaceHulkMidlet.instance.quit();
	}

	public final void paint(Graphics g) {
		// Counts down on every frame, whatever the phase.
		GameAssets.sfxTimer--;
		switch (phase) {
			case 0: {
				// language selection
				g.setClip(0, 0, 176, 220);
				g.setColor(16777215);
				g.fillRect(0, 0, 176, 220);


				g.setFont(MenuScreen.font);
				for (int i = 0; i < languageNames.length; i++) {
					if (i == selectedLanguage) {
						g.setColor(0);
					} else {
						g.setColor(175, 175, 175);
					}
					// Rows are lineHeight apart (31 px). Anchor 17 centres each name horizontally
					// on its top edge.
					g.drawString(languageNames[i], 88, lineHeight * (i + 1), 17);
				}
				g.setColor(0);

				// Anchor 36 is bottom-left and 40 is bottom-right. The swap flag decides which
				// side gets Select.
				if (GameAssets.softKeysSwapped) {
					g.drawString(selectLabels[selectedLanguage], 2, 218, 36);
					g.drawString(exitLabels[selectedLanguage], 174, 218, 40);
				} else {
					g.drawString(selectLabels[selectedLanguage], 174, 218, 40);
					g.drawString(exitLabels[selectedLanguage], 2, 218, 36);
				}

				if (GameAssets.keyDown) {
					GameAssets.keyDown = false;
					// The selection stops at the first and last entries instead of wrapping.
					if (++selectedLanguage >= languageNames.length) {
						selectedLanguage--;
					}
				} else if (GameAssets.keyUp) {
					GameAssets.keyUp = false;
					if (--selectedLanguage < 0) {
						selectedLanguage++;
					}
				}


				// The right soft key quits. The left soft key or fire saves slot 1 and starts
				// loading.
				if (GameAssets.consumeRightPosition()) {
					running = false;
					return;
				}
				if (!GameAssets.consumeLeftPosition() && !GameAssets.fireHeld) {
					break;
				}
				GameAssets.fireHeld = false;
				GameAssets.textData.saveSlot(1);
				phase = 1;
				return;
			}
			case 1: {
				// splash screens, then the loading screen with its progress bar

				if (!GameAssets.loadNextAsset()) {
					if (splashStartTime == -1L) {
						splashStartTime = System.currentTimeMillis();
					}
					// The publisher splash shows for 0–4000 ms and the second splash for 4000–8000
					// ms. The loading screen follows.
					if (System.currentTimeMillis() - splashStartTime < splashDelay) {
						g.setColor(16777215);
						g.fillRect(0, 0, 176, 220);
						if (GameAssets.splashPublisher != null) {
							g.drawImage(GameAssets.splashPublisher, 88, 110, 1 | 2);
						}
						return;
					}
					if (System.currentTimeMillis() - splashStartTime < splashTimeout) {
						g.setColor(16777215);
						g.fillRect(0, 0, 176, 220);
						if (GameAssets.splash40K != null) {
							g.drawImage(GameAssets.splash40K, 88, 110, 1 | 2);
						}
						return;
					}
					// Both splash images are released once, keyed on splash40K alone, to free
					// memory before loading continues.
					if (GameAssets.splash40K != null) {
						GameAssets.splash40K = null;
						GameAssets.splashPublisher = null;
						System.gc();

					}
					g.setColor(0);
					g.fillRect(0, 0, 176, 220);
					GameAssets.drawStars(g);
					if (GameAssets.spareImage != null) {
						// Shifts bind looser than minus, so this is (176 - width) / 2: a 100 px
						// image lands at 38.
						g.drawImage(GameAssets.spareImage,
												176 - GameAssets.spareImage.getWidth() >> 1,
												220 - GameAssets.spareImage.getHeight() >> 1, 4 | 16);
					}
					if (GameAssets.splashLogo != null) {
						g.drawImage(GameAssets.splashLogo, 88, 8, 1 | 16);
					}
					g.setColor(2245666);
					g.fillRect(36, 202, 104, 12);

					if (GameAssets.loadFailed) {
						g.setColor(16711680);
					} else {
						g.setColor(2284834);
					}

					// The fill is at most 100 px inside a 104 px track. Unskipped, stages 0–50
					// double (25 gives 50) and 51 or more give 100. Skipped, the bar stays at 2
					// until 51 and then grows as (stage - 50) * 2, so 75 gives 50.
					barWidth = GameAssets.loadStage;
					if (barWidth < 51) {
						if (GameAssets.introSkipped) {
							barWidth = 2;
						} else {
							barWidth <<= 1;
						}
					} else if (!GameAssets.introSkipped) {
						barWidth = 100;
					} else {
						barWidth = barWidth - 50 << 1;
						if (barWidth < 2) {
							barWidth = 2;
						}
					}
					g.fillRect(38, 204, barWidth, 8);
					// Darker top and bottom stripes over the fill.
					g.setColor(1153297);
					g.fillRect(38, 204, barWidth, 2);
					g.setColor(1162001);
					g.fillRect(38, 210, barWidth, 2);

					return;
				}
				break;
			}
			case 2: {


				if (GameAssets.textData.active) {
					// The non-short-circuit | always calls consumeLeftPosition, so the soft key is
					// consumed even when fire was already held.
					if (GameAssets.fireHeld | GameAssets.consumeLeftPosition()) {
						GameAssets.fireHeld = false;
						GameAssets.textData.dismiss();
					} else if (GameAssets.keyLeft) {
						// Sideways presses are swallowed while text is active.
						GameAssets.keyLeft = false;
					} else if (GameAssets.keyRight) {
						GameAssets.keyRight = false;
					} else if (GameAssets.keyUp) {
						GameAssets.textData.keyUp();
					} else if (GameAssets.keyDown) {
						GameAssets.textData.keyDown();
					} else if (GameAssets.keyBack | GameAssets.consumeRightPosition()) {
						GameAssets.keyBack = false;
						GameAssets.textData.goBack();
					}
				} else if ((!GameAssets.keyLeft) && (!GameAssets.keyRight) && (!GameAssets.keyUp) && (!GameAssets.keyDown) && (!GameAssets.fireHeld)) {
					GameAssets.textData.show();
				}
				g.setClip(0, 0, 176, 220);
				GameAssets.textData.render(g);

				break;
			}

			case 3: {
				GameAssets.screenManager.update();
				GameAssets.screenManager.render(g);
				break;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		switch (this.keyCode) {
			// Soft keys are exclusive: pressing one clears the other.
			case -7: {
				GameAssets.rightSoftPressed = true;
				GameAssets.leftSoftPressed = false;
				return;
			}
			case -6: {
				GameAssets.rightSoftPressed = false;
				GameAssets.leftSoftPressed = true;
				return;
			}
		}
		// The game action is used only for keys that no keyCode case matches.
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
			case -7: {
				GameAssets.rightSoftPressed = true;
				return;
			}
			case -6: {
				GameAssets.leftSoftPressed = true;
				return;
			}
			case 35: {
				GameAssets.keyPound = true;
				return;
			}
			case 42: {
				GameAssets.keyStar = true;
				return;
			}
			case 48: {
				GameAssets.key0 = true;
				return;
			}
			case 49: {
				GameAssets.key1 = true;
				return;
			}
			case 50: {
				GameAssets.keyUp = true;
				return;
			}
			case 51: {
				GameAssets.key3 = true;
				return;
			}
			case 52: {
				GameAssets.keyLeft = true;
				return;
			}
			case 53: {
				GameAssets.fireHeld = true;
				return;
			}
			case 54: {
				GameAssets.keyRight = true;
				return;
			}
			case 55: {
				GameAssets.key7 = true;
				return;
			}
			case 56: {
				GameAssets.keyDown = true;
				return;
			}
			case 57: {
				GameAssets.key9 = true;
				return;
			}
			case -76: {
				GameAssets.keyBack = true;
				return;
			}
		}
		switch (gameAction) {
			case Canvas.UP: {
				GameAssets.keyUp = true;
				break;
			}
			case Canvas.FIRE: {
				GameAssets.fireHeld = true;
				break;
			}
			case Canvas.DOWN: {
				GameAssets.keyDown = true;
				break;
			}
			case Canvas.LEFT: {
				GameAssets.keyLeft = true;
				break;
			}
			case Canvas.RIGHT: {
				GameAssets.keyRight = true;
				break;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		this.keyCode = keyCode;
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
			case -7: {
				GameAssets.rightSoftPressed = false;
				return;
			}
			case -6: {
				GameAssets.leftSoftPressed = false;
				return;
			}
			case 35: {
				GameAssets.keyPound = false;
				return;
			}
			case 42: {
				GameAssets.keyStar = false;
				return;
			}
			case 48: {
				GameAssets.key0 = false;
				return;
			}
			case 49: {
				GameAssets.key1 = false;
				return;
			}
			case 50: {
				GameAssets.keyUp = false;
				return;
			}
			case 51: {
				GameAssets.key3 = false;
				return;
			}
			case 52: {
				GameAssets.keyLeft = false;
				return;
			}
			case 53: {
				GameAssets.fireHeld = false;
				return;
			}
			case 54: {
				GameAssets.keyRight = false;
				return;
			}
			case 55: {
				GameAssets.key7 = false;
				return;
			}
			case 56: {
				GameAssets.keyDown = false;
				return;
			}
			case 57: {
				GameAssets.key9 = false;
				return;
			}
			case -76: {
				GameAssets.keyBack = false;
				return;
			}
		}
		switch (gameAction) {
			case Canvas.UP: {
				GameAssets.keyUp = false;
				break;
			}
			case Canvas.FIRE: {
				GameAssets.fireHeld = false;
				break;
			}
			case Canvas.DOWN: {
				GameAssets.keyDown = false;
				break;
			}
			case Canvas.LEFT: {
				GameAssets.keyLeft = false;
				break;
			}
			case Canvas.RIGHT: {
				GameAssets.keyRight = false;
				break;
			}
		}
	}

	public static Thread gameThread;

	public static volatile boolean running;

	public static int sleepMillis = 40;

	public static int phase = 0;

	public static int selectedLanguage;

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
	 * 220 / (5 + 2) = 31 px per row.
	 */
	static final int lineHeight = 220 / (languageNames.length + 2);

	private int keyCode;

	private int gameAction;

	private int barWidth;

	public static final String[] overwritePrompts = {
			"Overwrite?",
			"R\u00E9\u00E9crivez ?", "Sovrascrivi?", "\u00DCberschreiben?",
			"\u00BFSobrescribir?"
	};

	public static final String[][] localizedStrings = new String[5][];

	/**
	 * -1 means the splash timer has not started. The first loading frame sets it.
	 */
	public static long splashStartTime = -1L;

	private int splashDelay = 4000;

	public static int splashTimeout = 8000;

}
