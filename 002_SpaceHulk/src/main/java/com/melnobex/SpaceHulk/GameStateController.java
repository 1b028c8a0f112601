package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

public final class GameStateController {
    public static int state;
    public static int counter;
    public static int difficulty = 1;

    public final void setState(int newState) {
        state = newState;
        switch(state) {
            case 0:
                Briefing.enterBriefing();
                break;
            case 1:
                Mission.gameOver = false;
                Mission.zoom = 3072;
                Mission.scrollSpeed = 12;
                Mission.commandPoints = 25;
                Mission.turn = 0;
                Mission.unitSelected = false;
                Mission.selectedUnit = 0;
                Mission.commandPoints = 100;
                Mission.reset();
                Engine.level.load(Briefing.campaignIndex + "_" + Briefing.missionIndex + ".shed");

                // camera position in 16.16 fixed point
                Mission.cameraX = Mission.startX << 16;
                Mission.cameraY = Mission.startY << 16;
                Mission.cameraMode = 3;
                Mission.placeUnits();
                Mission.buildMap();
                Mission.zoom = Mission.computeZoom();
                Mission.completed = false;
                // time limit depends on difficulty: 5, 4 or 3 minutes
                if (difficulty == 0) {
                    Mission.difficulty = 0;
                    Mission.endTime = System.currentTimeMillis() + 300000L;
                } else if (difficulty == 1) {
                    Mission.difficulty = 1;
                    Mission.endTime = System.currentTimeMillis() + 240000L;
                } else {
                    Mission.difficulty = 2;
                    Mission.endTime = System.currentTimeMillis() + 180000L;
                }

                Mission.startTime = System.currentTimeMillis();
                Mission.lastUpdateTime = System.currentTimeMillis();
                Mission.timerStep = 23592960L / (Mission.endTime - Mission.startTime);
                Mission.alarmTriggered = false;
                Mission.eventDelay = 6;
                Mission.kills = 0;
                Mission.targetUnit = -1;
                Mission.victory = false;
                Mission.panning = false;
                Mission.zooming = false;
                Mission.shooting = false;
                Mission.messageShown = false;
                Mission.messageId = -1;
                break;
            case 2:
                Briefing.enterDebriefing();
                break;
            default:
                break;
        }

    }

    public final void update() {
        switch(state) {
            case 0:
                Briefing.updateBriefing();
                break;
            case 1:
                if (!Engine.keyBack && !Engine.consumeMenuKey()) {
                    Engine.level.update();
                } else {
                    Engine.keyBack = false;
                    Engine.textData.open(MainCanvas.screen);
                    MainCanvas.screen = 2;
                }
                break;
            case 2:
                Briefing.updateDebriefing();
                break;
            default:
                break;
        }

    }

    public final void render(Graphics g) {
        switch(state) {
            case 0:
                Briefing.drawBriefing(g);
                return;
            case 1:
                Mission.render(g, Mission.cameraX, Mission.cameraY, Mission.zoom);
                break;
            case 2:
                Briefing.drawDebriefing(g);
                break;
            default:
                break;
        }

    }
}
