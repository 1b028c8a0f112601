package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static Thread gameThread;
    public static volatile boolean running;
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
            Constants.submenuOpen = true;
            Constants.savedMode = 3;
            Constants.state = 3;
            Constants.cursor = 1;
            Constants.listActive = false;
            screen = 2;
        }

        SpaceHulkMidlet.paused = true;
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
        MissionState.mapDrawn = false;
        MissionState.mapReady = false;
        SpaceHulkMidlet.paused = false;
        MenuView.musicEnabled = false;
        MenuView.firstInputFlag = false;
        MenuView.secondInputFlag = false;
        MenuView.scrollPaused = false;
        MenuView.scrollPausedAlt = false;
        MenuView.fifthInputFlag = false;
        MenuView.sixthInputFlag = false;
        MenuView.seventhInputFlag = false;
        MenuView.tenthInputFlag = false;
        MenuView.eighthInputFlag = false;
        MenuView.ninthInputFlag = false;
        MenuView.eleventhInputFlag = false;
        MenuView.twelfthInputFlag = false;
        MenuView.thirteenthInputFlag = false;
        MenuView.fourteenthInputFlag = false;
        MenuView.fifteenthInputFlag = false;
        MenuView.fireKeyPressed = false;
        MenuView.selectKeyPressed = false;
        MenuView.eighteenthInputFlag = false;
        MenuView.nineteenthInputFlag = false;
    }

    public final void run() {
        MenuView.textData.loadAll();
        screen = 0;
        MenuView.initStarfield();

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
        --MenuView.spareCounter;
        switch(screen) {
            case 0:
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
                if (MenuView.softKeysSwapped) {
                    g.drawString(selectLabels[languageIndex], 2, 206, 36);
                    g.drawString(exitLabels[languageIndex], 174, 206, 40);
                } else {
                    g.drawString(selectLabels[languageIndex], 174, 206, 40);
                    g.drawString(exitLabels[languageIndex], 2, 206, 36);
                }

                if (MenuView.scrollPausedAlt) {
                    MenuView.scrollPausedAlt = false;
                    if (++languageIndex >= languageNames.length) {
                        --languageIndex;
                    }
                } else if (MenuView.scrollPaused) {
                    MenuView.scrollPaused = false;
                    if (--languageIndex < 0) {
                        ++languageIndex;
                    }
                }

                if (MenuView.consumeMirrorAwareSelectKey()) {
                    running = false;
                    return;
                }

                if (MenuView.consumeMirrorAwareFireKey() || MenuView.fifthInputFlag) {
                    MenuView.fifthInputFlag = false;
                    MenuView.textData.saveRecord(1);
                    screen = 1;
                    return;
                }
                break;
            case 1:
                if (!MenuView.runLoadStep()) {
                    if (loadStartTime == -1L) {
                        loadStartTime = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - loadStartTime < (long)this.splashDelayMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 208);
                        if (MenuView.splashTHQImage != null) {
                            g.drawImage(MenuView.splashTHQImage, 88, 104, 3);
                        }
                        break;
                    } else if (System.currentTimeMillis() - loadStartTime < (long)splashLimitMs) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 208);
                        if (MenuView.splash40KImage != null) {
                            g.drawImage(MenuView.splash40KImage, 88, 104, 3);
                        }
                        break;
                    } else {
                        if (MenuView.splash40KImage != null) {
                            MenuView.splash40KImage = null;
                            MenuView.splashTHQImage = null;
                            System.gc();
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        MenuView.drawStarfield(g);
                        if (MenuView.reserveImage != null) {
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
                    if (!MenuView.fifthInputFlag & !MenuView.consumeMirrorAwareFireKey()) {
                        if (MenuView.firstInputFlag) {
                            MenuView.firstInputFlag = false;
                        } else if (MenuView.secondInputFlag) {
                            MenuView.secondInputFlag = false;
                        } else if (MenuView.scrollPaused) {
                            MenuView.textData.moveUp();
                        } else if (MenuView.scrollPausedAlt) {
                            MenuView.textData.moveDown();
                        } else if (MenuView.fifteenthInputFlag | MenuView.consumeMirrorAwareSelectKey()) {
                            MenuView.fifteenthInputFlag = false;
                            MenuView.textData.back();
                        }
                    } else {
                        MenuView.fifthInputFlag = false;
                        MenuView.textData.select();
                    }
                } else if (!MenuView.firstInputFlag && !MenuView.secondInputFlag && !MenuView.scrollPaused && !MenuView.scrollPausedAlt && !MenuView.fifthInputFlag) {
                    MenuView.textData.activate();
                }

                g.setClip(0, 0, 176, 208);
                MenuView.textData.paint(g);
                return;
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
            case -7:
                MenuView.selectKeyPressed = true;
                MenuView.fireKeyPressed = false;
                break;
            case -6:
                MenuView.selectKeyPressed = false;
                MenuView.fireKeyPressed = true;
                break;
            default:
                this.gameAction = this.getGameAction(this.keyCode);
                switch(this.keyCode) {
                    case -76:
                        MenuView.fifteenthInputFlag = true;
                        return;
                    case -7:
                        MenuView.selectKeyPressed = true;
                        return;
                    case -6:
                        MenuView.fireKeyPressed = true;
                        return;
                    case 35:
                        MenuView.nineteenthInputFlag = true;
                        return;
                    case 42:
                        MenuView.eighteenthInputFlag = true;
                        return;
                    case 48:
                        MenuView.sixthInputFlag = true;
                        return;
                    case 49:
                        MenuView.seventhInputFlag = true;
                        return;
                    case 50:
                        MenuView.scrollPaused = true;
                        return;
                    case 51:
                        MenuView.eighthInputFlag = true;
                        return;
                    case 52:
                        MenuView.firstInputFlag = true;
                        return;
                    case 53:
                        MenuView.fifthInputFlag = true;
                        return;
                    case 54:
                        MenuView.secondInputFlag = true;
                        return;
                    case 55:
                        MenuView.twelfthInputFlag = true;
                        return;
                    case 56:
                        MenuView.scrollPausedAlt = true;
                        return;
                    case 57:
                        MenuView.fourteenthInputFlag = true;
                        return;
                    default:
                        switch(this.gameAction) {
                            case 1:
                                MenuView.scrollPaused = true;
                                return;
                            case 2:
                                MenuView.firstInputFlag = true;
                                return;
                            case 5:
                                MenuView.secondInputFlag = true;
                                return;
                            case 6:
                                MenuView.scrollPausedAlt = true;
                                return;
                            case 8:
                                MenuView.fifthInputFlag = true;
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
                MenuView.fifteenthInputFlag = false;
                return;
            case -7:
                MenuView.selectKeyPressed = false;
                return;
            case -6:
                MenuView.fireKeyPressed = false;
                return;
            case 35:
                MenuView.nineteenthInputFlag = false;
                return;
            case 42:
                MenuView.eighteenthInputFlag = false;
                return;
            case 48:
                MenuView.sixthInputFlag = false;
                return;
            case 49:
                MenuView.seventhInputFlag = false;
                return;
            case 50:
                MenuView.scrollPaused = false;
                return;
            case 51:
                MenuView.eighthInputFlag = false;
                return;
            case 52:
                MenuView.firstInputFlag = false;
                return;
            case 53:
                MenuView.fifthInputFlag = false;
                return;
            case 54:
                MenuView.secondInputFlag = false;
                return;
            case 55:
                MenuView.twelfthInputFlag = false;
                return;
            case 56:
                MenuView.scrollPausedAlt = false;
                return;
            case 57:
                MenuView.fourteenthInputFlag = false;
                return;
            default:
                switch(this.gameAction) {
                    case 1:
                        MenuView.scrollPaused = false;
                        return;
                    case 2:
                        MenuView.firstInputFlag = false;
                        return;
                    case 5:
                        MenuView.secondInputFlag = false;
                        return;
                    case 6:
                        MenuView.scrollPausedAlt = false;
                        return;
                    case 8:
                        MenuView.fifthInputFlag = false;
                        break;
                    default:
                        return;
                }
        }

    }
}
