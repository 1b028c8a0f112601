/*
 * Drives the game by a shared static state: setState runs one-time entry work for state 0
 * (mission) or 2 (mission select), then update and render dispatch each frame to the matching
 * MissionController methods; any other state does nothing.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {

	public final void setState(int state) {

		// Stored before the switch, so unknown values still become the current state and silently
		// disable update and render.
		ScreenManager.state = state;

		switch (state) {

			case 0: {
				// Music is stopped before the mission starts.
				GameAssets.stopMusic();
				MissionController.startMission();

				break;
			}
			case 2: {
				MissionController.initMissionSelect();

				break;
			}
		}
	}

	public final void update() {
		switch (state) {
			case 0: {
				MissionController.updateGame();
				break;
			}
			case 2: {
				MissionController.updateMissionSelect();
				break;
			}
		}
	}

	public final void render(Graphics g) {
		switch (state) {
			case 0: {
				MissionController.drawGame(g);
				break;
			}
			case 2: {
				MissionController.drawMissionSelect(g);
				break;
			}
		}
	}

	public static int state;

	public static int lastState;

	public static int difficulty = 1;

}
