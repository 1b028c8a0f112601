/*
 * Runs the whole app from one canvas. A thread started by startThread repaints in a loop, and
 * paint dispatches on the static screen value: 0 is a language picker, 1 the loading and splash
 * sequence, 2 the text menus in MenuView.textData, and 3 one frame of MenuView.appController. Key
 * events do nothing directly: keyPressed and keyReleased only set and clear static flags in
 * MenuView, which paint reads and clears as it handles them. hideNotify and showNotify adjust this
 * shared state when the canvas is hidden or shown again.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static Thread gameThread;
    /**
     * Volatile because paint, which the platform calls outside the game thread, can clear it to
     * end the loop in run.
     */
    public static volatile boolean running;
    /**
     * Pause between repaints on every screen except 1, which repaints with no sleep.
     */
    public static int frameDelayMs = 40;
    public static int screen = 0;
    static final String[] languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
    static final String[] selectLabels = new String[]{"Select", "Sélect.", "Sel.", "Ausw.", "Selec."};
    static final String[] exitLabels = new String[]{"Exit", "Quitter", "Esci", "Beenden", "Salir"};
    static final String[] languageCodes = new String[]{"en", "fr", "it", "de", "es"};
    /**
     * Integer division gives 208 / 7 = 29, so the five names sit at y 29, 58, 87, 116 and 145,
     * with room below for the soft-key labels.
     */
    static final int lineSpacing = 208 / (languageNames.length + 2);
    /**
     * Indexes the per-language arrays, which all hold five entries in the same order, so it must
     * stay in 0..4.
     */
    public static int languageIndex;
    public static final String[] overwriteLabels = new String[]{"Overwrite?", "Réécrivez ?", "Sovrascrivi?", "Überschreiben?", "¿Sobrescribir?"};
    public static final String[][] textTable = new String[5][];
    /**
     * -1 means not started. It is set on the first loading frame in which runLoadStep returns
     * false, and both splash timings count from it.
     */
    public static long loadStartTime = -1L;
    private int progressWidth;
    private int splashDelayMs;
    /**
     * The first splash shows until splashDelayMs and the second until this limit; after that the
     * progress screen appears.
     */
    public static int splashLimitMs = 8000;
    private int keyCode;
    private int gameAction;

    public MainCanvas() {
        // Passing false keeps game keys delivered to keyPressed and keyReleased.
        super(false);
        this.splashDelayMs = 4000;
    }

    public final void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * When hidden during screen 3 with game state not 2, Constants is set to a fixed menu position
     * (savedMode and state 3, cursor 1) and the screen drops to 2.
     */
    public final void hideNotify() {
        if (screen == 3 && GameStateController.state != 2) {
            Constants.submenuOpen = true;
            Constants.savedMode = 3;
            Constants.state = 3;
            Constants.cursor = 1;
            Constants.listActive = false;
            screen = 2;
        }

        SpaceHulkMidlet.paused = true;
        // During loading, loadStep moves back: above 44 it becomes 44, otherwise it drops by 3
        // with a floor of 0, e.g. 10 becomes 7 and 2 becomes 0.
        if (screen == 1) {
            if (MenuView.loadStep > 44) {
                MenuView.loadStep = 44;
            } else {
                MenuView.loadStep -= 3;
                if (MenuView.loadStep < 0) {
                    MenuView.loadStep = 0;
                }
            }
        }

    }

    public final void showNotify() {
        // Key flags are cleared on return so that a key whose release came while the canvas was
        // hidden does not stay pressed.
        MissionState.mapDrawn = false;
        MissionState.mapReady = false;
        SpaceHulkMidlet.paused = false;
        MenuView.musicEnabled = false;
        MenuView.keyLeft = false;
        MenuView.keyRight = false;
        MenuView.keyUp = false;
        MenuView.keyDown = false;
        MenuView.keyFire = false;
        MenuView.key0 = false;
        MenuView.key1 = false;
        MenuView.key2 = false;
        MenuView.key3 = false;
        MenuView.key4 = false;
        MenuView.key6 = false;
        MenuView.key7 = false;
        MenuView.key8 = false;
        MenuView.key9 = false;
        MenuView.keyBack = false;
        MenuView.leftSoftKey = false;
        MenuView.rightSoftKey = false;
        MenuView.keyStar = false;
        MenuView.keyPound = false;
    }

    public final void run() {
        // Text data and the starfield are set up once on the game thread before the frame loop
        // starts.
        MenuView.textData.loadAll();
        screen = 0;
        MenuView.initStarfield();

        // Exceptions from sleep or repaint are dropped, so one failed frame does not end the loop.
        // Once running is false, the loop exits and quit destroys the MIDlet.
        while(running) {
            if (!SpaceHulkMidlet.paused) {
                try {
                    if (screen != 1) {
                        Thread.sleep(frameDelayMs);
                    }
                } catch (Exception ignored) {
                }

                try {
                    this.repaint();
                } catch (Exception ignored) {
                }
            }
        }

        SpaceHulkMidlet.instance.quit();
    }

    public final void paint(Graphics g) {
        --MenuView.spareCounter;
        switch(screen) {
            case 0:
                // Screen 0 clears to white and lists the languages, the current one in black and
                // the others grey.
                g.setClip(0, 0, 176, 208);
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.setFont(Constants.menuFont);

                for(int i = 0; i < languageNames.length; ++i) {
                    if (i == languageIndex) {
                        g.setColor(0);
                    } else {
                        g.setColor(175, 175, 175);
                    }

                    g.drawString(languageNames[i], 88, lineSpacing * (i + 1), 17);
                }

                g.setColor(0);
                // Anchors 36 and 40 are bottom-left and bottom-right, so the two labels trade
                // corners when the soft keys are swapped.
                if (MenuView.softKeysSwapped) {
                    g.drawString(selectLabels[languageIndex], 2, 206, 36);
                    g.drawString(exitLabels[languageIndex], 174, 206, 40);
                } else {
                    g.drawString(selectLabels[languageIndex], 174, 206, 40);
                    g.drawString(exitLabels[languageIndex], 2, 206, 36);
                }

                // Each press moves the choice by one and undoes any step past either end, e.g.
                // down at index 4 goes to 5 and straight back to 4.
                if (MenuView.keyDown) {
                    MenuView.keyDown = false;
                    if (++languageIndex >= languageNames.length) {
                        --languageIndex;
                    }
                } else if (MenuView.keyUp) {
                    MenuView.keyUp = false;
                    if (--languageIndex < 0) {
                        ++languageIndex;
                    }
                }

                // The back soft key ends the loop at once; select or fire saves record 1 and moves
                // to loading.
                if (MenuView.consumeBackSoftKey()) {
                    running = false;
                    return;
                }

                if (MenuView.consumeSelectSoftKey() || MenuView.keyFire) {
                    MenuView.keyFire = false;
                    MenuView.textData.saveRecord(1);
                    screen = 1;
                    return;
                }
                break;
            case 1:
                // While runLoadStep returns true nothing is drawn this frame.
                if (!MenuView.runLoadStep()) {
                    if (loadStartTime == -1L) {
                        loadStartTime = System.currentTimeMillis();
                    }

                    // From the clock start, 0 to 4000 ms shows one image and 4000 to 8000 ms the
                    // other, each centred on white with anchor 3.
                    if (System.currentTimeMillis() - loadStartTime < this.splashDelayMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 208);
                        if (MenuView.splashTHQImage != null) {
                            g.drawImage(MenuView.splashTHQImage, 88, 104, 3);
                        }
                        break;
                    } else if (System.currentTimeMillis() - loadStartTime < splashLimitMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 208);
                        if (MenuView.splash40KImage != null) {
                            g.drawImage(MenuView.splash40KImage, 88, 104, 3);
                        }
                        break;
                    } else {
                        // The splash images are dropped on the first frame past the limit, and the
                        // null check lets the gc call run only once.
                        if (MenuView.splash40KImage != null) {
                            MenuView.splash40KImage = null;
                            MenuView.splashTHQImage = null;
                            System.gc();
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        MenuView.drawStarfield(g);
                        if (MenuView.reserveImage != null) {
                            // Since - binds tighter than >>, this is (176 - width) / 2, which
                            // centres the image with a top-left anchor.
                            g.drawImage(MenuView.reserveImage, 176 - MenuView.reserveImage.getWidth() >> 1, 208 - MenuView.reserveImage.getHeight() >> 1, 20);
                        }

                        if (MenuView.splashLogoImage != null) {
                            g.drawImage(MenuView.splashLogoImage, 88, 8, 17);
                        }

                        g.setColor(2245666);
                        g.fillRect(36, 190, 104, 12);
                        if (MenuView.loadFailed) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(2284834);
                        }

                        // The bar, up to 100 px inside a 104 px frame, fills twice. Before
                        // langLoaded it is twice loadStep, e.g. step 30 gives 60 and any step from
                        // 51 gives 100. After langLoaded it is twice (loadStep - 50) with a
                        // minimum of 2, e.g. step 80 gives 60 and steps up to 51 give 2.
                        this.progressWidth = MenuView.loadStep;
                        if (this.progressWidth < 51) {
                            if (MenuView.langLoaded) {
                                this.progressWidth = 2;
                            } else {
                                this.progressWidth <<= 1;
                            }
                        } else if (!MenuView.langLoaded) {
                            this.progressWidth = 100;
                        } else {
                            this.progressWidth -= 50;
                            this.progressWidth <<= 1;
                            if (this.progressWidth < 2) {
                                this.progressWidth = 2;
                            }
                        }

                        g.fillRect(38, 192, this.progressWidth, 8);
                        // Thin strips are drawn over the top and bottom 2 pixels of the 8-pixel
                        // bar.
                        g.setColor(1153297);
                        g.fillRect(38, 192, this.progressWidth, 2);
                        g.setColor(1162001);
                        g.fillRect(38, 198, this.progressWidth, 2);
                        break;
                    }
                }
                break;
            case 2:
                if (MenuView.textData.active) {
                    // The non-short-circuit & calls consumeSelectSoftKey even when fire is already
                    // set.
                    if (!MenuView.keyFire & !MenuView.consumeSelectSoftKey()) {
                        // Left and right are cleared with no effect. Back is checked with |, so
                        // consumeBackSoftKey is always called on that test.
                        if (MenuView.keyLeft) {
                            MenuView.keyLeft = false;
                        } else if (MenuView.keyRight) {
                            MenuView.keyRight = false;
                        } else if (MenuView.keyUp) {
                            MenuView.textData.moveUp();
                        } else if (MenuView.keyDown) {
                            MenuView.textData.moveDown();
                        } else if (MenuView.keyBack | MenuView.consumeBackSoftKey()) {
                            MenuView.keyBack = false;
                            MenuView.textData.back();
                        }
                    } else {
                        MenuView.keyFire = false;
                        MenuView.textData.select();
                    }
                } else if (!MenuView.keyLeft && !MenuView.keyRight && !MenuView.keyUp && !MenuView.keyDown && !MenuView.keyFire) {
                    MenuView.textData.activate();
                }

                g.setClip(0, 0, 176, 208);
                MenuView.textData.paint(g);
                return;
            // One update and one render of appController per frame, then fall through to the
            // default return.
            case 3:
                MenuView.appController.update();
                MenuView.appController.render(g);
            default:
                return;
        }

    }

    protected final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        switch(this.keyCode) {
            // Each soft-key press clears the other soft key's flag.
            case -7:
                MenuView.rightSoftKey = true;
                MenuView.leftSoftKey = false;
                break;
            case -6:
                MenuView.rightSoftKey = false;
                MenuView.leftSoftKey = true;
                break;
            default:
                // Codes 48 to 57 are the number keys: 2, 4, 5, 6 and 8 set the direction and fire
                // flags, and 0, 1, 3, 7 and 9 set their own flags. Other codes fall back to game
                // actions 1, 2, 5, 6 and 8, which are UP, LEFT, RIGHT, DOWN and FIRE.
                this.gameAction = this.getGameAction(this.keyCode);
                switch(this.keyCode) {
                    case -76:
                        MenuView.keyBack = true;
                        return;
                    case -7:
                        MenuView.rightSoftKey = true;
                        return;
                    case -6:
                        MenuView.leftSoftKey = true;
                        return;
                    case 35:
                        MenuView.keyPound = true;
                        return;
                    case 42:
                        MenuView.keyStar = true;
                        return;
                    case 48:
                        MenuView.key0 = true;
                        return;
                    case 49:
                        MenuView.key1 = true;
                        return;
                    case 50:
                        MenuView.keyUp = true;
                        return;
                    case 51:
                        MenuView.key3 = true;
                        return;
                    case 52:
                        MenuView.keyLeft = true;
                        return;
                    case 53:
                        MenuView.keyFire = true;
                        return;
                    case 54:
                        MenuView.keyRight = true;
                        return;
                    case 55:
                        MenuView.key7 = true;
                        return;
                    case 56:
                        MenuView.keyDown = true;
                        return;
                    case 57:
                        MenuView.key9 = true;
                        return;
                    default:
                        switch(this.gameAction) {
                            case 1:
                                MenuView.keyUp = true;
                                return;
                            case 2:
                                MenuView.keyLeft = true;
                                return;
                            case 5:
                                MenuView.keyRight = true;
                                return;
                            case 6:
                                MenuView.keyDown = true;
                                return;
                            case 8:
                                MenuView.keyFire = true;
                                break;
                            default:
                                return;
                        }
                }
        }

    }

    /**
     * Clears the flags that keyPressed sets. Releasing one soft key leaves the other soft key's
     * flag unchanged.
     */
    protected final void keyReleased(int keyCode) {
        this.keyCode = keyCode;
        this.gameAction = this.getGameAction(this.keyCode);
        switch(this.keyCode) {
            case -76:
                MenuView.keyBack = false;
                return;
            case -7:
                MenuView.rightSoftKey = false;
                return;
            case -6:
                MenuView.leftSoftKey = false;
                return;
            case 35:
                MenuView.keyPound = false;
                return;
            case 42:
                MenuView.keyStar = false;
                return;
            case 48:
                MenuView.key0 = false;
                return;
            case 49:
                MenuView.key1 = false;
                return;
            case 50:
                MenuView.keyUp = false;
                return;
            case 51:
                MenuView.key3 = false;
                return;
            case 52:
                MenuView.keyLeft = false;
                return;
            case 53:
                MenuView.keyFire = false;
                return;
            case 54:
                MenuView.keyRight = false;
                return;
            case 55:
                MenuView.key7 = false;
                return;
            case 56:
                MenuView.keyDown = false;
                return;
            case 57:
                MenuView.key9 = false;
                return;
            default:
                switch(this.gameAction) {
                    case 1:
                        MenuView.keyUp = false;
                        return;
                    case 2:
                        MenuView.keyLeft = false;
                        return;
                    case 5:
                        MenuView.keyRight = false;
                        return;
                    case 6:
                        MenuView.keyDown = false;
                        return;
                    case 8:
                        MenuView.keyFire = false;
                        break;
                    default:
                        return;
                }
        }

    }
}
