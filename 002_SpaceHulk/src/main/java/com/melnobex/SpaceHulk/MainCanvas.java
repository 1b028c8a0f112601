package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static Thread gameThread;
    public static boolean running;
    public static int frameDelayMs = 40;
    public static int screen = 0;
    static final String[] languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
    static final String[] selectLabels = new String[]{"Select", "Sélect.", "Sel.", "Ausw.", "Selec."};
    static final String[] exitLabels = new String[]{"Exit", "Quitter", "Esci", "Beenden", "Salir"};
    static final String[] languageCodes = new String[]{"en", "fr", "it", "de", "es"};
    static final int lineSpacing = 208 / (languageNames.length + 2);
    public static int languageIndex;
    public static final String[] overwriteLabels = new String[]{"Overwrite?", "Réécrivez ?", "Sovrascrivi?", "Überschreiben?", "¿Sobrescribir?"};
    public static final String[][] textTable = new String[5][];
    public static long loadStartTime = -1L;
    private int progressWidth;
    private int splashDelayMs;
    public static int splashLimitMs = 8000;
    private int keyCode;
    private int gameAction;

    public MainCanvas() {
        super(false);
        this.splashDelayMs = 4000;
    }

    public final void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void hideNotify() {
        if (screen == 3 && GameStateController.state != 2) {
            GameMenu.submenuOpen = true;
            GameMenu.savedMode = 3;
            GameMenu.state = 3;
            GameMenu.cursor = 1;
            GameMenu.listActive = false;
            screen = 2;
        }

        SpaceHulkMidlet.paused = true;
        if (screen == 1) {
            if (Engine.loadStep > 44) {
                Engine.loadStep = 44;
            } else {
                Engine.loadStep -= 3;
                if (Engine.loadStep < 0) {
                    Engine.loadStep = 0;
                }
            }
        }

    }

    public final void showNotify() {
        Briefing.mapRendered = false;
        Briefing.hasRendered = false;
        SpaceHulkMidlet.paused = false;
        Engine.musicEnabled = false;
        Engine.keyLeft = false;
        Engine.keyRight = false;
        Engine.scrollPaused = false;
        Engine.scrollPausedAlt = false;
        Engine.keyFire = false;
        Engine.key0 = false;
        Engine.key1 = false;
        Engine.key2 = false;
        Engine.key3 = false;
        Engine.key4 = false;
        Engine.key6 = false;
        Engine.key7 = false;
        Engine.key8 = false;
        Engine.key9 = false;
        Engine.keyBack = false;
        Engine.fireKeyPressed = false;
        Engine.selectKeyPressed = false;
        Engine.keyStar = false;
        Engine.keyPound = false;
    }

    public final void run() {
        Engine.textData.init();
        screen = 0;
        Engine.initStarfield();

        while(running) {
            if (!SpaceHulkMidlet.paused) {
                try {
                    if (screen != 1) {
                        Thread.sleep((long)frameDelayMs);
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
        --Engine.spareCounter;
        switch(screen) {
            case 0:
                g.setClip(0, 0, 176, 208);
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.setFont(GameMenu.menuFont);

                for(int i = 0; i < languageNames.length; ++i) {
                    if (i == languageIndex) {
                        g.setColor(0);
                    } else {
                        g.setColor(175, 175, 175);
                    }

                    g.drawString(languageNames[i], 88, lineSpacing * (i + 1), 17);
                }

                g.setColor(0);
                if (Engine.mirrorLayout) {
                    g.drawString(selectLabels[languageIndex], 2, 206, 36);
                    g.drawString(exitLabels[languageIndex], 174, 206, 40);
                } else {
                    g.drawString(selectLabels[languageIndex], 174, 206, 40);
                    g.drawString(exitLabels[languageIndex], 2, 206, 36);
                }

                if (Engine.scrollPausedAlt) {
                    Engine.scrollPausedAlt = false;
                    if (++languageIndex >= languageNames.length) {
                        --languageIndex;
                    }
                } else if (Engine.scrollPaused) {
                    Engine.scrollPaused = false;
                    if (--languageIndex < 0) {
                        ++languageIndex;
                    }
                }

                if (Engine.consumeMirrorAwareSelectKey()) {
                    running = false;
                    return;
                }

                if (Engine.consumeMirrorAwareFireKey() || Engine.keyFire) {
                    Engine.keyFire = false;
                    Engine.textData.load(1);
                    screen = 1;
                    return;
                }
                break;
            case 1:
                if (!Engine.runLoadStep()) {
                    if (loadStartTime == -1L) {
                        loadStartTime = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - loadStartTime < (long)this.splashDelayMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 208);
                        if (Engine.firstSplashImage != null) {
                            g.drawImage(Engine.firstSplashImage, 88, 104, 3);
                        }
                        break;
                    } else if (System.currentTimeMillis() - loadStartTime < (long)splashLimitMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 208);
                        if (Engine.secondSplashImage != null) {
                            g.drawImage(Engine.secondSplashImage, 88, 104, 3);
                        }
                        break;
                    } else {
                        if (Engine.secondSplashImage != null) {
                            Engine.secondSplashImage = null;
                            Engine.firstSplashImage = null;
                            System.gc();
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        Engine.drawStarfield(g);
                        if (Engine.reserveImage != null) {
                            g.drawImage(Engine.reserveImage, 176 - Engine.reserveImage.getWidth() >> 1, 208 - Engine.reserveImage.getHeight() >> 1, 20);
                        }

                        if (Engine.splashLogoImage != null) {
                            g.drawImage(Engine.splashLogoImage, 88, 8, 17);
                        }

                        g.setColor(2245666);
                        g.fillRect(36, 190, 104, 12);
                        if (Engine.loadFailed) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(2284834);
                        }

                        this.progressWidth = Engine.loadStep;
                        if (this.progressWidth < 51) {
                            if (Engine.langLoaded) {
                                this.progressWidth = 2;
                            } else {
                                this.progressWidth <<= 1;
                            }
                        } else if (!Engine.langLoaded) {
                            this.progressWidth = 100;
                        } else {
                            this.progressWidth -= 50;
                            this.progressWidth <<= 1;
                            if (this.progressWidth < 2) {
                                this.progressWidth = 2;
                            }
                        }

                        g.fillRect(38, 192, this.progressWidth, 8);
                        g.setColor(1153297);
                        g.fillRect(38, 192, this.progressWidth, 2);
                        g.setColor(1162001);
                        g.fillRect(38, 198, this.progressWidth, 2);
                        break;
                    }
                }
                break;
            case 2:
                if (Engine.textData.active) {
                    if (!Engine.keyFire & !Engine.consumeMirrorAwareFireKey()) {
                        if (Engine.keyLeft) {
                            Engine.keyLeft = false;
                        } else if (Engine.keyRight) {
                            Engine.keyRight = false;
                        } else if (Engine.scrollPaused) {
                            Engine.textData.pressUp();
                        } else if (Engine.scrollPausedAlt) {
                            Engine.textData.pressDown();
                        } else if (Engine.keyBack | Engine.consumeMirrorAwareSelectKey()) {
                            Engine.keyBack = false;
                            Engine.textData.back();
                        }
                    } else {
                        Engine.keyFire = false;
                        Engine.textData.select();
                    }
                } else if (!Engine.keyLeft && !Engine.keyRight && !Engine.scrollPaused && !Engine.scrollPausedAlt && !Engine.keyFire) {
                    Engine.textData.activate();
                }

                g.setClip(0, 0, 176, 208);
                Engine.textData.render(g);
                return;
            case 3:
                Engine.appController.update();
                Engine.appController.render(g);
            default:
                return;
        }

    }

    protected final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        switch(this.keyCode) {
            case -7:
                Engine.selectKeyPressed = true;
                Engine.fireKeyPressed = false;
                break;
            case -6:
                Engine.selectKeyPressed = false;
                Engine.fireKeyPressed = true;
                break;
            default:
                this.gameAction = this.getGameAction(this.keyCode);
                switch(this.keyCode) {
                    case -76:
                        Engine.keyBack = true;
                        return;
                    case -7:
                        Engine.selectKeyPressed = true;
                        return;
                    case -6:
                        Engine.fireKeyPressed = true;
                        return;
                    case 35:
                        Engine.keyPound = true;
                        return;
                    case 42:
                        Engine.keyStar = true;
                        return;
                    case 48:
                        Engine.key0 = true;
                        return;
                    case 49:
                        Engine.key1 = true;
                        return;
                    case 50:
                        Engine.scrollPaused = true;
                        return;
                    case 51:
                        Engine.key3 = true;
                        return;
                    case 52:
                        Engine.keyLeft = true;
                        return;
                    case 53:
                        Engine.keyFire = true;
                        return;
                    case 54:
                        Engine.keyRight = true;
                        return;
                    case 55:
                        Engine.key7 = true;
                        return;
                    case 56:
                        Engine.scrollPausedAlt = true;
                        return;
                    case 57:
                        Engine.key9 = true;
                        return;
                    default:
                        switch(this.gameAction) {
                            case 1:
                                Engine.scrollPaused = true;
                                return;
                            case 2:
                                Engine.keyLeft = true;
                                return;
                            case 5:
                                Engine.keyRight = true;
                                return;
                            case 6:
                                Engine.scrollPausedAlt = true;
                                return;
                            case 8:
                                Engine.keyFire = true;
                                break;
                            default:
                                return;
                        }
                }
        }

    }

    protected final void keyReleased(int keyCode) {
        this.keyCode = keyCode;
        this.gameAction = this.getGameAction(this.keyCode);
        switch(this.keyCode) {
            case -76:
                Engine.keyBack = false;
                return;
            case -7:
                Engine.selectKeyPressed = false;
                return;
            case -6:
                Engine.fireKeyPressed = false;
                return;
            case 35:
                Engine.keyPound = false;
                return;
            case 42:
                Engine.keyStar = false;
                return;
            case 48:
                Engine.key0 = false;
                return;
            case 49:
                Engine.key1 = false;
                return;
            case 50:
                Engine.scrollPaused = false;
                return;
            case 51:
                Engine.key3 = false;
                return;
            case 52:
                Engine.keyLeft = false;
                return;
            case 53:
                Engine.keyFire = false;
                return;
            case 54:
                Engine.keyRight = false;
                return;
            case 55:
                Engine.key7 = false;
                return;
            case 56:
                Engine.scrollPausedAlt = false;
                return;
            case 57:
                Engine.key9 = false;
                return;
            default:
                switch(this.gameAction) {
                    case 1:
                        Engine.scrollPaused = false;
                        return;
                    case 2:
                        Engine.keyLeft = false;
                        return;
                    case 5:
                        Engine.keyRight = false;
                        return;
                    case 6:
                        Engine.scrollPausedAlt = false;
                        return;
                    case 8:
                        Engine.keyFire = false;
                        break;
                    default:
                        return;
                }
        }

    }
}
