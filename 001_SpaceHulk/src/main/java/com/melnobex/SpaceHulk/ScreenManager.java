package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {

	public final void setState(int state) {

		ScreenManager.state = state;

		switch (state) {

			case 0: {
				GameAssets.stopMusic();
				MissionController.startMission();

				break;
			}
			case 2: {
				MissionController.resetSelection();

				break;
			}
		}
	}

	public final void update() {
		switch (state) {
			case 0: {
				MissionController.updateMission();
				break;
			}
			case 2: {
				MissionController.updateSelection();
				break;
			}
		}
	}

	public final void render(Graphics g) {
		switch (state) {
			case 0: {
				MissionController.paintFrame(g);
				break;
			}
			case 2: {
				MissionController.paintMission(g);
				break;
			}
		}
	}

	public static int state;

	public static int lastState;

	public static int updateStep = 1;

}
