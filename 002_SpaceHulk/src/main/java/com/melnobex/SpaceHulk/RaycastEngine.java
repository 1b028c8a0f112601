package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

// The first-person engine: only what the tactical game needs until the first-person mission is joined.
public final class RaycastEngine {
    public static int playerX, playerY, viewAngle, startX, startY, scrollSpeed, cameraMode, difficulty;
    public static int timeLimit, selectedMode, eventDelay, targetUnit, messageId;
    public static long startTime, endTime, lastUpdateTime, timerStep;
    public static boolean active, playerBOnly, bonusEnabled, resetFlag, missionWon, gameOver, completed;
    public static boolean alarmTriggered, panning, zooming, shooting, messageShown;

    public static final void init() {
    }

    public static final void release() {
    }

    public final void loadBillboard(String name, int slot) {
    }

    public final void load(String file) {
    }

    public final void update() {
    }

    public static final void placeUnits() {
    }

    public static final void buildMap() {
    }

    public static final int startAngle() {
        return viewAngle;
    }

    public static final void render(Graphics g, int x, int y, int angle) {
    }
}
