/*
 * Keeps the in-game screen's sub-mode in the shared playMode and sends each frame's update and
 * render to the code for that mode. setScreen has to run when a mode is entered: mode 0 starts a
 * mission through CreditsText, mode 1 resets the first-person Gameplay state, builds its map and
 * starts its clock, and mode 2 prepares mission selection. A value outside 0 to 2 is stored but
 * then makes update and render do nothing.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

public final class GameSetup {
    public static int playMode;
    public static int gameType;
    public static int difficulty = 1;

    public final void setScreen(int newMode) {
        playMode = newMode;
        switch(playMode) {
            case 0:
                GameAssets.stopMusic();
                CreditsText.startMission();
                break;
            case 1:
                GameAssets.stopMusic();
                Gameplay.gameOver = false;
                Gameplay.viewAngle = 3072;
                Gameplay.scrollSpeed = 12;
                Engine.reservePoints = 25;
                CreditsText.turnNumber = 0;
                CreditsText.unitSelectedFlag = false;
                CreditsText.selectedUnitIndex = 0;
                Engine.reservePoints = 100;
                Engine.resetUnits();
                // The map name joins mission and stage, so mission 2, stage 1 loads "2_1.shed";
                // this load has to come before the next lines, which read startX and startY.
                GameAssets.billboardLoader.load(CreditsText.currentMission + "_" + CreditsText.currentStage + ".shed");

                // camera position in 16.16 fixed point
                Gameplay.playerX = Gameplay.startX << 16;
                Gameplay.playerY = Gameplay.startY << 16;
                Gameplay.cameraMode = 3;
                // placeUnits, then buildMap, then startAngle, which looks along the tiles from the
                // start position that the load just set.
                Gameplay.placeUnits();
                Gameplay.buildMap();
                Gameplay.viewAngle = Gameplay.startAngle();
                Gameplay.completed = false;
                // time limit depends on difficulty: 5, 4 or 3 minutes
                if (difficulty == 0) {
                    Gameplay.difficulty = 0;
                    Gameplay.endTime = System.currentTimeMillis() + 300000L;
                } else if (difficulty == 1) {
                    Gameplay.difficulty = 1;
                    Gameplay.endTime = System.currentTimeMillis() + 240000L;
                } else {
                    Gameplay.difficulty = 2;
                    Gameplay.endTime = System.currentTimeMillis() + 180000L;
                }

                Gameplay.startTime = System.currentTimeMillis();
                Gameplay.lastUpdateTime = System.currentTimeMillis();
                // 23592960 is 360 × 65536, so timerStep is degrees per millisecond in 16.16; with
                // 240000 ms it is 98, and halfway (120000 ms) 120000 × 98 >> 16 gives 179 degrees
                // for the clock hand.
                Gameplay.timerStep = 23592960L / (Gameplay.endTime - Gameplay.startTime);
                Gameplay.alarmTriggered = false;
                Gameplay.eventDelay = 6;
                CreditsText.killCount = 0;
                Gameplay.targetUnit = -1;
                Gameplay.missionWon = false;
                Gameplay.panning = false;
                Gameplay.zooming = false;
                Gameplay.shooting = false;
                Gameplay.messageShown = false;
                Gameplay.messageId = -1;
                break;
            case 2:
                CreditsText.prepareMissionSelect();
                break;
            default:
                break;
        }

    }

    /**
     * Called once per frame before render; it advances whichever mode playMode holds.
     */
    public final void update() {
        switch(playMode) {
            case 0:
                CreditsText.updateGame();
                break;
            case 1:
                // In mode 1 the Back key or consumeRight opens the menu dialog; openDialog
                // receives Game.state before that is changed to 2.
                if (!GameAssets.keyBack && !GameAssets.consumeRight()) {
                    GameAssets.billboardLoader.update();
                } else {
                    GameAssets.keyBack = false;
                    GameAssets.menu.openDialog(Game.state);
                    Game.state = 2;
                }
                break;
            case 2:
                CreditsText.updateMissionSelect();
                break;
            default:
                break;
        }

    }

    /**
     * Mode 1 draws the view from the player's 16.16 position and current viewAngle.
     */
    public final void render(Graphics g) {
        switch(playMode) {
            case 0:
                CreditsText.drawGame(g);
                return;
            case 1:
                Gameplay.render(g, Gameplay.playerX, Gameplay.playerY, Gameplay.viewAngle);
                break;
            case 2:
                CreditsText.drawMissionSelect(g);
                break;
            default:
                break;
        }

    }
}
