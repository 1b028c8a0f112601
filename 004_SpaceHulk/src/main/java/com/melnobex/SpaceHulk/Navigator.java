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


	public final void startThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}


	public final void hideNotify() {
		if ((screenId == 3) && GameLogic.transitioning) {
			GameUtils.resourceHolder.navigate(3);
			screenId = 2;
		}
		SpaceHulkMidlet.paused = true;
	}

	public final void showNotify() {
		GameLogic.mapDrawn = false;
		GameLogic.mapFinished = false;
		Resources.pendingIndex = -1;
		SpaceHulkMidlet.paused = false;

		GameUtils.flagR = false;
		GameUtils.flagS = false;
		GameUtils.scrollUpRequested = false;
		GameUtils.scrollDownRequested = false;
		GameUtils.flagV = false;
		GameUtils.flagW = false;
		GameUtils.flagF = false;
		GameUtils.softKeyOnePressed = false;
		GameUtils.softKeyTwoPressed = false;
		GameUtils.flagI = false;
		GameUtils.flagJ = false;
	}

	public final void run() {
		GameUtils.resourceHolder.loadSlot(0);
		GameUtils.resourceHolder.loadSlot(1);

		screenId = 0;

		while (running) {
			if (!SpaceHulkMidlet.paused) {

				try {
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
					g.drawString(languageNames[i], 64, lineHeight * (i + 1), 17);
				}
				g.setColor(0);

				if (GameUtils.softKeysSwapped) {
					g.drawString(selectLabels[languageIndex], 2, 126, 36);
					g.drawString(exitLabels[languageIndex], 126, 126, 40);
				} else {
					g.drawString(selectLabels[languageIndex], 126, 126, 40);
					g.drawString(exitLabels[languageIndex], 2, 126, 36);
				}

				if (GameUtils.scrollDownRequested) {
					GameUtils.scrollDownRequested = false;
					if (++languageIndex >= languageNames.length) {
						languageIndex--;
					}
				} else if (GameUtils.scrollUpRequested) {
					GameUtils.scrollUpRequested = false;
					if (--languageIndex < 0) {
						languageIndex++;
					}
				}

				if (GameUtils.consumeRightKey()) {
					running = false;
					return;
				}
				if (!GameUtils.consumeLeftKey() && !GameUtils.flagV) {
					break;
				}
				GameUtils.flagV = false;
				GameUtils.resourceHolder.setState(1);
				screenId = 1;
				return;
			}
			case 1: {
				// splash screens, then the loading screen with its progress bar

				if (!GameUtils.loadStep()) {
					if (stateStartTime == -1L) {
						stateStartTime = System.currentTimeMillis();
						try {
							startupAsset1 = Image.createImage("/splashTHQ.png");
							startupAsset2 = Image.createImage("/splash40K.png");
							startupAsset3 = Image.createImage("/splashLogo.png");
						} catch (Exception e) {
						}
					}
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

					if (GameUtils.loadError) {
						g.setColor(16711680);
					} else {
						g.setColor(2284834);
					}

					// the stages before the menu, then the stages after it, each across the bar
					if (GameUtils.loadStepIndex < 51) {
						barWidth = GameUtils.loadStepIndex << 1;
					} else {
						barWidth = GameUtils.loadStepIndex - 50 << 1;
					}
					if (barWidth < 2) {
						barWidth = 2;
					}
					g.fillRect(14, 102, barWidth, 8);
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
					if (GameUtils.flagV | GameUtils.consumeLeftKey()) {
						GameUtils.flagV = false;
						GameUtils.resourceHolder.dismiss();
					} else if (GameUtils.flagR) {
						GameUtils.flagR = false;
					} else if (GameUtils.flagS) {
						GameUtils.flagS = false;
					} else if (GameUtils.scrollUpRequested) {
						GameUtils.resourceHolder.keyUp();
					} else if (GameUtils.scrollDownRequested) {
						GameUtils.resourceHolder.keyDown();
					} else if (GameUtils.flagF | GameUtils.consumeRightKey()) {
						GameUtils.flagF = false;
						GameUtils.resourceHolder.goBack();
					}
				} else if ((!GameUtils.flagR) && (!GameUtils.flagS) && (!GameUtils.scrollUpRequested) && (!GameUtils.scrollDownRequested) && (!GameUtils.flagV)) {
					GameUtils.resourceHolder.show();
				}
				g.setClip(0, 0, 128, 128);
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
			case -7: {
				GameUtils.softKeyTwoPressed = true;
				GameUtils.softKeyOnePressed = false;
				return;
			}
			case -6: {
				GameUtils.softKeyTwoPressed = false;
				GameUtils.softKeyOnePressed = true;
				return;
			}
		}
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
			case 35: {
				GameUtils.flagJ = true;
				return;
			}
			case 42: {
				GameUtils.flagI = true;
				return;
			}
			case 48: {
				GameUtils.flagW = true;
				return;
			}
			case 50: {
				GameUtils.scrollUpRequested = true;
				return;
			}
			case 52: {
				GameUtils.flagR = true;
				return;
			}
			case 53: {
				GameUtils.flagV = true;
				return;
			}
			case 54: {
				GameUtils.flagS = true;
				return;
			}
			case 56: {
				GameUtils.scrollDownRequested = true;
				return;
			}
			case -76: {
				GameUtils.flagF = true;
				return;
			}
		}
		switch (gameAction) {
			case Canvas.UP: {
				GameUtils.scrollUpRequested = true;
				break;
			}
			case Canvas.FIRE: {
				GameUtils.flagV = true;
				break;
			}
			case Canvas.DOWN: {
				GameUtils.scrollDownRequested = true;
				break;
			}
			case Canvas.LEFT: {
				GameUtils.flagR = true;
				break;
			}
			case Canvas.RIGHT: {
				GameUtils.flagS = true;
				break;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		this.keyCode = keyCode;
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
			case -7: {
				GameUtils.softKeyTwoPressed = false;
				return;
			}
			case -6: {
				GameUtils.softKeyOnePressed = false;
				return;
			}
			case 35: {
				GameUtils.flagJ = false;
				return;
			}
			case 42: {
				GameUtils.flagI = false;
				return;
			}
			case 48: {
				GameUtils.flagW = false;
				return;
			}
			case 50: {
				GameUtils.scrollUpRequested = false;
				return;
			}
			case 52: {
				GameUtils.flagR = false;
				return;
			}
			case 53: {
				GameUtils.flagV = false;
				return;
			}
			case 54: {
				GameUtils.flagS = false;
				return;
			}
			case 56: {
				GameUtils.scrollDownRequested = false;
				return;
			}
			case -76: {
				GameUtils.flagF = false;
				return;
			}
		}
		switch (gameAction) {
			case Canvas.UP: {
				GameUtils.scrollUpRequested = false;
				break;
			}
			case Canvas.FIRE: {
				GameUtils.flagV = false;
				break;
			}
			case Canvas.DOWN: {
				GameUtils.scrollDownRequested = false;
				break;
			}
			case Canvas.LEFT: {
				GameUtils.flagR = false;
				break;
			}
			case Canvas.RIGHT: {
				GameUtils.flagS = false;
				break;
			}
		}
	}

	public static Thread gameThread;

	public static volatile boolean running;

	public static int sleepMillis = 40;

	public static int screenId = 0;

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

	static final int lineHeight = 128 / (languageNames.length + 2);

	private int keyCode;

	private int gameAction;

	private int barWidth;

	public static Image startupAsset1;

	public static Image startupAsset2;

	public static Image startupAsset3;

	public static long stateStartTime = -1L;

	private int splashDelay = 4000;

	public static int minStateDuration = 8000;

}
