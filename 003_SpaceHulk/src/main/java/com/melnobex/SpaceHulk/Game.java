/*
 * Runs the program as one canvas thread that repaints about every frameDelayMs and does all
 * per-frame work inside paint, which branches on the shared static state. State 0 picks a
 * language, state 1 steps the asset loader while two timed splash images and then a progress bar
 * are shown, state 2 hands input and drawing to GameAssets.menu, and state 3 runs
 * GameAssets.screenManager's update and then its render. Key events only set or clear boolean
 * flags in GameAssets, and paint reads and clears them, so each press is acted on at most once per
 * frame. hideNotify and showNotify pause the loop, stop the music and reset those flags around the
 * canvas losing and regaining the screen.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
    /**
     * Written by startThread and read by paint's exit path and the run loop, which run on
     * different threads; volatile makes the loop see the change.
     */
    public static Thread gameThread;
    public static volatile boolean running;
    /**
     * Sleep between repaints in every state but 1, so with 40 ms the loop asks for at most 25
     * frames a second, plus painting time.
     */
    public static int frameDelayMs = 40;
    /**
     * 0 language picker, 1 loading and splashes, 2 menu, 3 screenManager; any other value paints
     * nothing.
     */
    public static int state = 0;
    /**
     * This array and the three after it are parallel and indexed by languageIndex, so an entry
     * added to one must be added to all of them in the same position.
     */
    static final String[] languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
    static final String[] selectLabels = new String[]{"Select", "Sélect.", "Sel.", "Ausw.", "Selec."};
    static final String[] exitLabels = new String[]{"Exit", "Quitter", "Esci", "Beenden", "Salir"};
    static final String[] languageCodes = new String[]{"en", "fr", "it", "de", "es"};
    /**
     * 208 / (5 + 2) = 29, so the five names sit at y 29, 58, 87, 116 and 145, which leaves the
     * bottom rows free for the soft-key labels.
     */
    static final int lineSpacing = 208 / (languageNames.length + 2);
    public static int languageIndex;
    public static final String[] overwritePrompts = new String[]{"Overwrite?", "Réécrivez ?", "Sovrascrivi?", "Überschreiben?", "¿Sobrescribir?"};
    /**
     * Five rows, one per language in languageNames order; each row starts out null here.
     */
    public static final String[][] quitPrompts = new String[5][];
    /**
     * -1 marks that the splash clock has not started; the first drawn loading frame stores the
     * current time here.
     */
    public static long timerStart = -1L;
    /**
     * Pixel width of the progress fill, recomputed from GameAssets.loadStage on each drawn loading
     * frame.
     */
    private int progressWidth;
    /**
     * The publisher splash lasts splashDelayMs and the second splash runs until timerDuration, so
     * with 4000 and 8000 each one is shown for four seconds.
     */
    private int splashDelayMs;
    public static int timerDuration = 8000;
    /**
     * Only the latest key event's code and game action are kept; neither is read outside the key
     * handlers.
     */
    private int keyCode;
    private int gameAction;

    public Game() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which this class
        // needs because all input arrives as flags set there.
        super(false);
        this.splashDelayMs = 4000;
    }

    /**
     * running is set before the thread starts, otherwise run could test it as false and quit the
     * program at once.
     */
    public final void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called when the canvas leaves the screen. During play (state 3, playMode other than 2) the
     * game is switched to the menu on screen 3 with the cursor on its second line and 3 stored as
     * GameMenu.pendingState.
     */
    public final void hideNotify() {
        if (state == 3 && GameSetup.playMode != 2) {
            GameMenu.busy = true;
            GameMenu.pendingState = 3;
            GameMenu.screenId = 3;
            GameMenu.cursor = 1;
            GameMenu.inList = false;
            state = 2;
        }

        SpaceHulkMidlet.paused = true;
        GameAssets.stopMusic();
        // A pause during loading rewinds loadStage: 50 becomes 44, 10 becomes 7, and 2 is held at
        // 0.
        if (state == 1) {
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

    /**
     * Clears the two map flags, the music flag and every key flag, so no key that was down before
     * the canvas was hidden still reads as pressed when it comes back.
     */
    public final void showNotify() {
        CreditsText.mapDrawn = false;
        CreditsText.mapReady = false;
        SpaceHulkMidlet.paused = false;
        GameAssets.musicStarted = false;
        GameAssets.keyLeft = false;
        GameAssets.keyRight = false;
        GameAssets.keyUp = false;
        GameAssets.keyDown = false;
        GameAssets.keyFire = false;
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
        GameAssets.leftSoftKey = false;
        GameAssets.rightSoftKey = false;
        GameAssets.keyStar = false;
        GameAssets.keyPound = false;
    }

    /**
     * The menu's data is loaded on this thread before the first repaint, and state is set to 0 so
     * painting starts at the language picker.
     */
    public final void run() {
        GameAssets.menu.loadAll();
        state = 0;

        while(running) {
            // While paused the loop neither sleeps nor repaints; painting resumes when showNotify
            // clears the flag.
            if (!SpaceHulkMidlet.paused) {
                try {
                    // No sleep in state 1, so assets load one step per repaint as fast as the
                    // display allows.
                    if (state != 1) {
                        Thread.sleep(frameDelayMs);
                    }
                } catch (Exception ignored) {
                }

                // repaint only queues a paint; paint runs on the display thread, so every state
                // change made in paint happens there and not on this loop.
                try {
                    this.repaint();
                } catch (Exception ignored) {
                }
            }
        }

        // Reached once paint has cleared running, from the Exit key on the language picker.
        GameAssets.stopMusic();
        SpaceHulkMidlet.instance.quit();
    }

    /**
     * Holds all of each frame's logic as well as its drawing; the case for the current state reads
     * and clears the input flags, may change state, and draws on the 208 by 208 screen.
     */
    public final void paint(Graphics g) {
        switch(state) {
            case 0:
                g.setClip(0, 0, 208, 208);
                // 16777215 is 0xFFFFFF, white.
                g.setColor(16777215);
                g.fillRect(0, 0, 208, 208);
                g.setFont(GameMenu.font);

                for(int i = 0; i < languageNames.length; ++i) {
                    if (i == languageIndex) {
                        g.setColor(0);
                    } else {
                        g.setColor(175, 175, 175);
                    }

                    // Anchor 17 is HCENTER|TOP, so each name is centred on x 104.
                    g.drawString(languageNames[i], 104, lineSpacing * (i + 1), 17);
                }

                g.setColor(0);
                // mirrored swaps which bottom corner shows Select and which shows Exit; anchor 36
                // is LEFT|BOTTOM and 40 is RIGHT|BOTTOM.
                if (GameAssets.mirrored) {
                    g.drawString(selectLabels[languageIndex], 2, 206, 36);
                    g.drawString(exitLabels[languageIndex], 206, 206, 40);
                } else {
                    g.drawString(selectLabels[languageIndex], 206, 206, 40);
                    g.drawString(exitLabels[languageIndex], 2, 206, 36);
                }

                // Each flag is cleared as it is used, so one press moves one line; a step past the
                // last entry or above the first is undone, which pins the index to 0..4.
                if (GameAssets.keyDown) {
                    GameAssets.keyDown = false;
                    if (++languageIndex >= languageNames.length) {
                        --languageIndex;
                    }
                } else if (GameAssets.keyUp) {
                    GameAssets.keyUp = false;
                    if (--languageIndex < 0) {
                        ++languageIndex;
                    }
                }

                // Clearing running makes run leave its loop, stop the music and quit the midlet.
                if (GameAssets.consumeBackKey()) {
                    running = false;
                    return;
                }

                // Select saves slot 1 and moves to loading; return skips any further drawing in
                // this frame.
                if (GameAssets.consumeSelectKey() || GameAssets.keyFire) {
                    GameAssets.keyFire = false;
                    GameAssets.menu.saveSlot(1);
                    state = 1;
                    return;
                }
                break;
            case 1:
                // Drawing happens only on frames where loadNextAsset returns false; on other
                // frames this case paints nothing.
                if (!GameAssets.loadNextAsset()) {
                    if (timerStart == -1L) {
                        timerStart = System.currentTimeMillis();
                    }

                    // Time since timerStart picks the picture: under 4000 ms the publisher splash,
                    // under 8000 ms the second splash, and after that the loading screen; at 5000
                    // ms the second splash is drawn.
                    if (System.currentTimeMillis() - timerStart < this.splashDelayMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 208, 208);
                        if (GameAssets.publisherSplash != null) {
                            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                            g.drawImage(GameAssets.publisherSplash, 104, 104, 3);
                        }
                        break;
                    } else if (System.currentTimeMillis() - timerStart < timerDuration) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 208, 208);
                        if (GameAssets.splash40K != null) {
                            g.drawImage(GameAssets.splash40K, 104, 104, 3);
                        }
                        break;
                    } else {
                        // Testing splash40K makes the two images be released, and the collector
                        // asked to run, only on the first frame past the splash time.
                        if (GameAssets.splash40K != null) {
                            GameAssets.splash40K = null;
                            GameAssets.publisherSplash = null;
                            System.gc();
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, 208, 208);
                        if (GameAssets.splashImage != null) {
                            // Shift binds looser than minus, so this is (208 - width) / 2 with
                            // anchor 20 (TOP|LEFT); a 160-pixel-wide image lands at x 24.
                            g.drawImage(GameAssets.splashImage, 208 - GameAssets.splashImage.getWidth() >> 1, 208 - GameAssets.splashImage.getHeight() >> 1, 20);
                        }

                        if (GameAssets.splashLogo != null) {
                            g.drawImage(GameAssets.splashLogo, 104, 8, 17);
                        }

                        // The dark frame spans 104 by 12 from (52, 190); the fill starts 2 pixels
                        // inside at (54, 192), so 100 pixels fill it.
                        g.setColor(2245666);
                        g.fillRect(52, 190, 104, 12);
                        if (GameAssets.loadError) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(2284834);
                        }

                        // loadStage is mapped onto the bar in two passes: before langLoaded it
                        // shows 2 × loadStage, capped at 100 from stage 51; once langLoaded it
                        // restarts at 2 and shows 2 × (loadStage − 50). Stage 30 without language
                        // gives 60 pixels, stage 80 with it gives 60 as well.
                        this.progressWidth = GameAssets.loadStage;
                        if (this.progressWidth < 51) {
                            if (GameAssets.langLoaded) {
                                this.progressWidth = 2;
                            } else {
                                this.progressWidth <<= 1;
                            }
                        } else if (!GameAssets.langLoaded) {
                            this.progressWidth = 100;
                        } else {
                            this.progressWidth -= 50;
                            this.progressWidth <<= 1;
                            if (this.progressWidth < 2) {
                                this.progressWidth = 2;
                            }
                        }

                        // Draws the 8-pixel fill, then two 2-pixel darker stripes at rows 192 and
                        // 198 over it.
                        g.fillRect(54, 192, this.progressWidth, 8);
                        g.setColor(1153297);
                        g.fillRect(54, 192, this.progressWidth, 2);
                        g.setColor(1162001);
                        g.fillRect(54, 198, this.progressWidth, 2);
                        break;
                    }
                }
                break;
            case 2:
                // While needsRedraw is true the menu takes input; once it is false, show is called
                // on a frame where no arrow or fire key is held.
                if (GameAssets.menu.needsRedraw) {
                    // The single & and the | below evaluate both sides, so consumeSelectKey and
                    // consumeBackKey run on every such frame and use up their key even when
                    // keyFire or keyBack is already set.
                    if (!GameAssets.keyFire & !GameAssets.consumeSelectKey()) {
                        // Left and right are cleared without effect, so they do nothing in the
                        // menu.
                        if (GameAssets.keyLeft) {
                            GameAssets.keyLeft = false;
                        } else if (GameAssets.keyRight) {
                            GameAssets.keyRight = false;
                        } else if (GameAssets.keyUp) {
                            GameAssets.menu.scrollUp();
                        } else if (GameAssets.keyDown) {
                            GameAssets.menu.scrollDown();
                        } else if (GameAssets.keyBack | GameAssets.consumeBackKey()) {
                            GameAssets.keyBack = false;
                            GameAssets.menu.goBack();
                        }
                    } else {
                        GameAssets.keyFire = false;
                        GameAssets.menu.select();
                    }
                } else if (!GameAssets.keyLeft && !GameAssets.keyRight && !GameAssets.keyUp && !GameAssets.keyDown && !GameAssets.keyFire) {
                    GameAssets.menu.show();
                }

                g.setClip(0, 0, 208, 208);
                GameAssets.menu.paint(g);
                return;
            case 3:
                // Update comes before render so each frame shows the state just computed; the case
                // then falls through to default's return.
                GameAssets.screenManager.update();
                GameAssets.screenManager.render(g);
            default:
                return;
        }

    }

    /**
     * Soft keys -7 and -6 set one soft-key flag and clear the other. Any other code first has its
     * game action read, then number keys take priority: 2, 4, 6, 8 and 5 become up, left, right,
     * down and fire, -76 sets keyBack, and the remaining digits, star and pound set their own
     * flags. Codes that match none of these fall back to the device's game action for the arrows
     * and fire.
     */
    protected final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        switch(this.keyCode) {
            case -7:
                GameAssets.rightSoftKey = true;
                GameAssets.leftSoftKey = false;
                break;
            case -6:
                GameAssets.rightSoftKey = false;
                GameAssets.leftSoftKey = true;
                break;
            default:
                this.gameAction = this.getGameAction(this.keyCode);
                switch(this.keyCode) {
                    case -76:
                        GameAssets.keyBack = true;
                        return;
                    case -7:
                        GameAssets.rightSoftKey = true;
                        return;
                    case -6:
                        GameAssets.leftSoftKey = true;
                        return;
                    case KEY_POUND:
                        GameAssets.keyPound = true;
                        return;
                    case KEY_STAR:
                        GameAssets.keyStar = true;
                        return;
                    case KEY_NUM0:
                        GameAssets.key0 = true;
                        return;
                    case KEY_NUM1:
                        GameAssets.key1 = true;
                        return;
                    case KEY_NUM2:
                        GameAssets.keyUp = true;
                        return;
                    case KEY_NUM3:
                        GameAssets.key3 = true;
                        return;
                    case KEY_NUM4:
                        GameAssets.keyLeft = true;
                        return;
                    case KEY_NUM5:
                        GameAssets.keyFire = true;
                        return;
                    case KEY_NUM6:
                        GameAssets.keyRight = true;
                        return;
                    case KEY_NUM7:
                        GameAssets.key7 = true;
                        return;
                    case KEY_NUM8:
                        GameAssets.keyDown = true;
                        return;
                    case KEY_NUM9:
                        GameAssets.key9 = true;
                        return;
                    default:
                        switch(this.gameAction) {
                            case UP:
                                GameAssets.keyUp = true;
                                return;
                            case LEFT:
                                GameAssets.keyLeft = true;
                                return;
                            case RIGHT:
                                GameAssets.keyRight = true;
                                return;
                            case DOWN:
                                GameAssets.keyDown = true;
                                return;
                            case FIRE:
                                GameAssets.keyFire = true;
                                break;
                            default:
                                return;
                        }
                }
        }

    }

    /**
     * Mirrors keyPressed by clearing the flag that the same code set; here -7 and -6 clear only
     * their own soft-key flag.
     */
    protected final void keyReleased(int keyCode) {
        this.keyCode = keyCode;
        this.gameAction = this.getGameAction(this.keyCode);
        switch(this.keyCode) {
            case -76:
                GameAssets.keyBack = false;
                return;
            case -7:
                GameAssets.rightSoftKey = false;
                return;
            case -6:
                GameAssets.leftSoftKey = false;
                return;
            case KEY_POUND:
                GameAssets.keyPound = false;
                return;
            case KEY_STAR:
                GameAssets.keyStar = false;
                return;
            case KEY_NUM0:
                GameAssets.key0 = false;
                return;
            case KEY_NUM1:
                GameAssets.key1 = false;
                return;
            case KEY_NUM2:
                GameAssets.keyUp = false;
                return;
            case KEY_NUM3:
                GameAssets.key3 = false;
                return;
            case KEY_NUM4:
                GameAssets.keyLeft = false;
                return;
            case KEY_NUM5:
                GameAssets.keyFire = false;
                return;
            case KEY_NUM6:
                GameAssets.keyRight = false;
                return;
            case KEY_NUM7:
                GameAssets.key7 = false;
                return;
            case KEY_NUM8:
                GameAssets.keyDown = false;
                return;
            case KEY_NUM9:
                GameAssets.key9 = false;
                return;
            default:
                switch(this.gameAction) {
                    case UP:
                        GameAssets.keyUp = false;
                        return;
                    case LEFT:
                        GameAssets.keyLeft = false;
                        return;
                    case RIGHT:
                        GameAssets.keyRight = false;
                        return;
                    case DOWN:
                        GameAssets.keyDown = false;
                        return;
                    case FIRE:
                        GameAssets.keyFire = false;
                        break;
                    default:
                        return;
                }
        }

    }
}
