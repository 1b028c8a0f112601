/*
 * Switches among three game modes held in the static state field and sends each frame's update and
 * render calls to the code for the current mode. setState does the one-time setup for a mode, so
 * it has to run before update or render are used for that mode. Mode 1 resets the RaycastEngine
 * and MissionState fields used by the first-person view, loads the level file and starts the
 * countdown. Modes 0 and 2 pass setup, updating and drawing to MissionState.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

public final class GameStateController {
    public static int state;
    public static int counter;
    public static int difficulty = 1;

    /**
     * Any value other than 0, 1 or 2 only changes state, and update and render then do nothing.
     */
    public final void setState(int newState) {
        state = newState;
        switch(state) {
            case 0:
                MissionState.startMission();
                break;
            case 1:
                RaycastEngine.gameOver = false;
                RaycastEngine.viewAngle = 3072;
                RaycastEngine.walkSpeed = 12;
                SystemUtil.reservePoints = 25;
                MissionState.turnNumber = 0;
                MissionState.unitSelectedFlag = false;
                MissionState.selectedUnitIndex = 0;
                SystemUtil.reservePoints = 100;
                SystemUtil.resetUnits();
                // The file name comes from the chosen row and column, e.g. row 2 and column 3 load
                // "2_3.shed". The load happens before the start position is read below.
                MenuView.billboardStore.load(MissionState.selectedRow + "_" + MissionState.selectedCol + ".shed");

                // camera position in 16.16 fixed point
                RaycastEngine.playerX = RaycastEngine.startX << 16;
                RaycastEngine.playerY = RaycastEngine.startY << 16;
                RaycastEngine.endDelay = 3;
                RaycastEngine.placeUnits();
                RaycastEngine.buildMap();
                RaycastEngine.viewAngle = RaycastEngine.startAngle();
                RaycastEngine.completed = false;
                // time limit depends on difficulty: 5, 4 or 3 minutes
                if (difficulty == 0) {
                    RaycastEngine.difficulty = 0;
                    RaycastEngine.endTime = System.currentTimeMillis() + 300000L;
                } else if (difficulty == 1) {
                    RaycastEngine.difficulty = 1;
                    RaycastEngine.endTime = System.currentTimeMillis() + 240000L;
                } else {
                    RaycastEngine.difficulty = 2;
                    RaycastEngine.endTime = System.currentTimeMillis() + 180000L;
                }

                RaycastEngine.startTime = System.currentTimeMillis();
                RaycastEngine.lastUpdateTime = System.currentTimeMillis();
                // Integer division of a span near the limit gives a step of 78 for 300000 ms, 98
                // for 240000 ms and 131 for 180000 ms.
                RaycastEngine.timerStep = 23592960L / (RaycastEngine.endTime - RaycastEngine.startTime);
                RaycastEngine.alarmTriggered = false;
                RaycastEngine.eventDelay = 6;
                MissionState.killCount = 0;
                RaycastEngine.targetUnit = -1;
                RaycastEngine.missionWon = false;
                RaycastEngine.turning = false;
                RaycastEngine.walking = false;
                RaycastEngine.shooting = false;
                RaycastEngine.messageShown = false;
                RaycastEngine.messageId = -1;
                break;
            case 2:
                MissionState.prepareMissionSelect();
                break;
            default:
                break;
        }

    }

    public final void update() {
        switch(state) {
            case 0:
                MissionState.updateGame();
                break;
            case 1:
                // Because of ||, consumeRightSoftKey runs only when the back flag is clear. Either
                // key leaves the view for the game menu on screen 2, and the current screen is
                // passed to openGameMenu.
                if (!MenuView.keyBack && !MenuView.consumeRightSoftKey()) {
                    MenuView.billboardStore.update();
                } else {
                    MenuView.keyBack = false;
                    MenuView.textData.openGameMenu(MainCanvas.screen);
                    MainCanvas.screen = 2;
                }
                break;
            case 2:
                MissionState.updateMissionSelect();
                break;
            default:
                break;
        }

    }

    public final void render(Graphics g) {
        switch(state) {
            case 0:
                MissionState.drawGame(g);
                return;
            case 1:
                RaycastEngine.render(g, RaycastEngine.playerX, RaycastEngine.playerY, RaycastEngine.viewAngle);
                break;
            case 2:
                MissionState.drawMissionSelect(g);
                break;
            default:
                break;
        }

    }
}
