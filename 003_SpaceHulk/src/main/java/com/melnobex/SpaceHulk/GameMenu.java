/*
 * Runs the menu screens drawn over the splash image: the main menu, a settings page, scrolling
 * text pages, confirmation screens and the menu that openDialog shows during play. screenId picks
 * what paint draws and what activate and goBack do. cursor is the highlighted row, or the first
 * visible line on a text list. The key handlers scrollUp, scrollDown, select and goBack change
 * this static state between paint calls. paint also advances the colour fade, the auto-scrolling
 * text and the scrollbar arrows. saveSlot and loadSlot keep progress in store slot 0 and settings
 * in slot 1, each as one byte record read back in the order it was written.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameMenu {

	/**
	 * Its height plus 2 pixels is the line spacing everywhere, and it sets visibleRows.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * paint, activate and goBack handle the values 0-6, 100 and 200-205; paint draws any other
	 * value as a plain menu.
	 */
	public static int screenId;

	/**
	 * On menu screens row 0 is the header, so moveUp keeps cursor at 1 or more there. On screens
	 * 100 and 200, paint rewrites cursor to the index of the first line inside the band.
	 */
	public static int cursor;

	/**
	 * Main-menu row restored when backing out of screens 5 and 6.
	 */
	public static int savedCursor;

	/**
	 * Screen 1 is entered from both screen 0 and screen 3, so these record where goBack returns
	 * and which row to highlight.
	 */
	int returnScreen;

	int returnCursor;

	/**
	 * Help-menu row restored when leaving text screen 100.
	 */
	int subCursor;

	/**
	 * True while a text list is the current screen. While it is set, moveUp and moveDown stop
	 * moving menu rows, and paint may draw a scrollbar.
	 */
	public static boolean inList = false;

	/**
	 * Set by paint once a list has been drawn; the scroll keys change scrollOffset only after
	 * this. The logo above the menu stays hidden while it is set.
	 */
	private static boolean listShown = false;

	/**
	 * Text lists are clipped to the band from y 24 to y 184, which is 160 pixels high.
	 */
	private int listTop = 24;

	private int listBottom = 184;

	private int listHeight = 64;

	/**
	 * Midpoint of the band: 160 >> 1 plus 24 gives 104. The scrollbar is centred on it.
	 */
	private int listCenter;

	private final int listSpan;

	/**
	 * Y of the first text line, so lowering it moves the text up.
	 */
	private static int scrollOffset;

	int drawOffset;

	private int itemCount;

	private int visibleRows;

	private int rowHeight;

	int textY;

	// Cursor bobbing offsets for the list scrollbar arrows
	int[] bobOffsets = { 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1 };

	int bobIndex = 0;

	// Scrollbar colors: frame / track / thumb
	public static int colorDark = 6710903;

	public static int colorMid = 10066346;

	public static int colorLight = 13421823;

	/**
	 * Both tables have the same 29 entries, so one fadeIndex addresses either. The highlighted row
	 * uses gradientLight and the other rows use gradientDark.
	 */
	private int[] gradientDark = { 9474192, 9737364, 10000536, 10263708,
			10526880, 10790052, 11053224, 11316396, 11579568, 11842740,
			12105912, 12369084, 12632256, 12895428, 13158600, 13421772,
			13684944, 13948116, 14211288, 14474460, 14737632, 15000804,
			15263976, 15527148, 15790320, 16053492, 16316664, 16579836, 16777215 };

	private int[] gradientLight = { 9474048, 9737216, 10000384, 10263552,
			10526720, 10789888, 11053056, 11316224, 11579392, 11842560,
			12105728, 12368896, 12632064, 12895232, 13158400, 13421568,
			13684736, 13947904, 14211072, 14474240, 14737408, 15000576,
			15263744, 15526912, 15790080, 16053248, 16316416, 16579584, 16776960 };

	// Ping-pong index into the gradient palette
	private int fadeStep = 0;

	/**
	 * Direction in which fadeStep currently moves.
	 */
	private boolean fadeUp = true;

	/**
	 * Per-frame copies of fadeStep and fadeUp. They advance one step per row, so each row sits one
	 * colour further along the ping-pong than the row above.
	 */
	private int fadeIndex = 0;

	// Advances the palette only every other frame
	private int fadeTicks = 0;

	private boolean fadeForward = true;

	public boolean needsRedraw;

	/**
	 * Indexed as [screen][row][line]; one row may span several lines. These text tables stay null
	 * until other code fills them.
	 */
	public static String menuItems[][][] = null;

	public static String difficultyNames[] = null;

	public static String controlsText[] = null;

	public static String rulesText[] = null;

	public static String missionsText[] = null;

	public static String firstPersonText[] = null;

	public static String titleCredits[] = null;

	public static String publisherCredits[] = null;

	public static String licensorCredits[] = null;

	public static String developerCredits[] = null;

	public static String quitGameText[] = null;

	/**
	 * Soft-key label ids passed to drawSoftKeyLabels; -1 draws no label.
	 */
	private int backLabel = -1;

	private int selectLabel = -1;

	private RecordStore recordStore = null;

	private int readIndex;

	private int writeIndex;

	/**
	 * Shared by both slots. Slot 0 writes every progress array plus 5 bytes, so that total must
	 * fit in 256.
	 */
	private byte saveBuffer[] = new byte[256];

	/**
	 * Game.state restored when the openDialog menu is dismissed.
	 */
	public static int pendingState;

	public GameMenu() {
		needsRedraw = true;
		screenId = 0;
		cursor = 1;
		// With a 16-pixel font this gives 160 / 16 - 1 = 9 rows.
		visibleRows = (listBottom - listTop) / font.getHeight() - 1;
		listSpan = listBottom - listTop;
		listCenter = listSpan >> 1;
		listCenter += listTop;
	}

	public final void loadAll() {
		loadSlot(0);
		loadSlot(1);
	}

	public final void saveSlot(int slot) {
		try {
			writeIndex = 0;
			switch (slot) {
			case 0:
				for (int i = 0; i < CreditsText.progressFlags.length; i++)
					for (int j = 0; j < CreditsText.progressFlags[i].length; j++)
						saveBuffer[writeIndex++] = CreditsText.progressFlags[i][j];

				for (int i = 0; i < CreditsText.progressScores.length; i++)
					for (int j = 0; j < CreditsText.progressScores[i].length; j++)
						saveBuffer[writeIndex++] = CreditsText.progressScores[i][j];

				for (int i = 0; i < CreditsText.progressRecords.length; i++)
					for (int j = 0; j < CreditsText.progressRecords[i].length; j++)
						saveBuffer[writeIndex++] = CreditsText.progressRecords[i][j];

				for (int i = 0; i < CreditsText.progressExtras.length; i++)
					for (int j = 0; j < CreditsText.progressExtras[i].length; j++)
						saveBuffer[writeIndex++] = CreditsText.progressExtras[i][j];

				saveBuffer[writeIndex++] = (byte) CreditsText.savedMission;
				saveBuffer[writeIndex++] = (byte) CreditsText.savedStage;
				if (CreditsText.gameCompleted)
					saveBuffer[writeIndex++] = 1;
				else
					saveBuffer[writeIndex++] = 0;

				if (CreditsText.extrasUnlocked)
					saveBuffer[writeIndex++] = 1;
				else
					saveBuffer[writeIndex++] = 0;

				if (CreditsText.hasSavedGame)
					saveBuffer[writeIndex++] = 1;
				else
					saveBuffer[writeIndex++] = 0;
				break;

			case 1:
				if (GameAssets.musicEnabled) {
					saveBuffer[writeIndex++] = 1;
				} else {
					saveBuffer[writeIndex++] = 0;
				}

				if (GameAssets.sfxEnabled) {
					saveBuffer[writeIndex++] = 1;
				} else {
					saveBuffer[writeIndex++] = 0;
				}

				// Each value is stored in a single byte, so it only reads back unchanged within
				// -128..127.
				saveBuffer[writeIndex++] = (byte) GameSetup.difficulty;
				saveBuffer[writeIndex++] = (byte) Game.languageIndex;
				break;
			}

			// The store holds one record: the first save adds it, which makes it id 1 in a new
			// store, and later saves overwrite id 1. Any exception ends the save without writing.
			recordStore = RecordStore
					.openRecordStore("SpaceHulkRMS" + slot, true);
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(saveBuffer, 0, writeIndex);
			else
				recordStore.setRecord(1, saveBuffer, 0, writeIndex);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	public final boolean loadSlot(int slot) {
		try {
			// Opened without create, so an absent store throws and falls through to the catch
			// below.
			recordStore = RecordStore.openRecordStore("SpaceHulkRMS" + slot,
					false);

			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return false;
			} else {
				recordStore.getRecord(1, saveBuffer, 0);

				recordStore.closeRecordStore();
			}
			// readIndex must walk the fields in exactly the order saveSlot wrote them.
			readIndex = 0;
			switch (slot) {
			case 0:
				for (int i = 0; i < CreditsText.progressFlags.length; i++) {
					for (int j = 0; j < CreditsText.progressFlags[i].length; j++) {
						CreditsText.progressFlags[i][j] = saveBuffer[readIndex++];
					}
				}

				for (int i = 0; i < CreditsText.progressScores.length; i++) {
					for (int j = 0; j < CreditsText.progressScores[i].length; j++) {
						CreditsText.progressScores[i][j] = saveBuffer[readIndex++];
					}
				}

				for (int i = 0; i < CreditsText.progressRecords.length; i++) {
					for (int j = 0; j < CreditsText.progressRecords[i].length; j++) {
						CreditsText.progressRecords[i][j] = saveBuffer[readIndex++];
					}
				}

				for (int i = 0; i < CreditsText.progressExtras.length; i++) {
					for (int j = 0; j < CreditsText.progressExtras[i].length; j++) {
						CreditsText.progressExtras[i][j] = saveBuffer[readIndex++];
					}
				}

				CreditsText.savedMission = saveBuffer[readIndex++];
				CreditsText.savedStage = saveBuffer[readIndex++];

				if (saveBuffer[readIndex++] == 1)
					CreditsText.gameCompleted = true;
				else
					CreditsText.gameCompleted = false;

				if (saveBuffer[readIndex++] == 1)
					CreditsText.extrasUnlocked = true;
				else
					CreditsText.extrasUnlocked = false;

				if (saveBuffer[readIndex++] == 1)
					CreditsText.hasSavedGame = true;
				else
					CreditsText.hasSavedGame = false;
				break;

			case 1:
				if (saveBuffer[readIndex++] == 1)
					GameAssets.musicEnabled = true;
				else
					GameAssets.musicEnabled = false;

				if (saveBuffer[readIndex++] == 1)
					GameAssets.sfxEnabled = true;
				else
					GameAssets.sfxEnabled = false;

				GameSetup.difficulty = saveBuffer[readIndex++];
				Game.languageIndex = saveBuffer[readIndex++];
				break;
			}
			return true;

		} catch (Exception exception) {
			// Settings slot only: the current settings are written so the next load finds a
			// record. The method still returns false.
			if (slot != 0) {
				saveSlot(slot);
			}
		}
		return false;
	}

	public final void paint(Graphics g) {

		// Music starts once Game.state is 2, unless the openDialog menu is up.
		if (!busy && GameAssets.musicStarted == false && Game.state == 2) {

			GameAssets.startMusic();
		}

		// Reset on every paint, then set per screen below.
		backLabel = -1;
		selectLabel = -1;

		switch (screenId) {

		case 0:
			selectLabel = 0;
			break;

		case 1:
			backLabel = 1;
			selectLabel = 5;
			break;

		case 2:
			backLabel = 1;
			selectLabel = 6;
			break;

		case 4:
			backLabel = 1;
			if (cursor < 6) {
				selectLabel = 0;
			}
			break;

		case 100:
			backLabel = 1;
			break;

		case 200:
			backLabel = 4;
			selectLabel = 3;
			break;

		case 202:
			backLabel = 1;
			selectLabel = 6;
			break;

		case 201:
			backLabel = 4;
			selectLabel = 3;
			break;

		case 203:
			backLabel = 1;
			selectLabel = 6;
			break;

		case 204:
			backLabel = 1;
			break;

		case 205:
			backLabel = 4;
			selectLabel = 3;
			break;

		case 3:
		default:
			backLabel = 1;
			selectLabel = 0;
			break;
		}

		if (GameAssets.splashImage != null) {
			// Minus binds tighter than shift, so an image 176 pixels wide is drawn at (208 - 176)
			// >> 1 = 16.
			g.drawImage(GameAssets.splashImage,
					208 - GameAssets.splashImage.getWidth() >> 1,
					208 - GameAssets.splashImage.getHeight() >> 1, Graphics.TOP
							| Graphics.LEFT);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 208, 208);
		}

		if ((GameAssets.splashLogo != null) && listShown == false)
			g.drawImage(GameAssets.splashLogo, 104, 8, Graphics.TOP | Graphics.HCENTER);

		g.setFont(font);

		switch (screenId) {

		case 100:
		case 200:
			listShown = true;
			try {
				g.setClip(0, listTop, 208, listBottom - listTop);

				// Lines are drawn from scrollOffset down in steps of font height + 2. cursor ends
				// up as the first line whose y falls between listTop - 20 and listBottom, or stays
				// -1 if none does.
				drawOffset = scrollOffset;
				cursor = -1;
				for (int i = 0; i < GameAssets.textLines.length; i++) {
					if (drawOffset > listTop - 20
							&& drawOffset < listBottom) {
						drawText(g, GameAssets.textLines[i],
								13, drawOffset, 20, 0, 16777215);
						if (cursor == -1)
							cursor = i;

					}
					drawOffset += font.getHeight() + 2;
					if (drawOffset > listBottom)
						break;
				}

			} catch (Exception exception) {
			}
			g.setClip(0, 0, 0xd0, 0xd0);
			break;

		case 201:
			for (int i = 0; i < menuItems[3][3].length; i++) {

				GameAssets.drawOutlinedString(g, menuItems[3][3][i], null,
						104, 40 + i * (font.getHeight() + 2),
						Graphics.TOP | Graphics.HCENTER,
						16777215, 0);

			}
			for (int i = 0; i < Game.quitPrompts[Game.languageIndex].length; i++) {

				GameAssets.drawOutlinedString(g, Game.quitPrompts[Game.languageIndex][i], null,
						104, 104 + i * (font.getHeight() + 2),
						Graphics.TOP | Graphics.HCENTER,
						16777215, 0);

			}
			break;

		case 2:
		case 202:
		case 203:
		case 204:
			listShown = true;
			try {
				g.setClip(0, listTop, 208, listBottom - listTop);

				// Auto-scrolls unless the up key is held
				if (GameAssets.keyUp) {
					drawOffset = scrollOffset;
				} else {
					// The post-decrement draws this frame at the old offset and moves the text up
					// one pixel for the next frame.
					drawOffset = scrollOffset--;
				}

				for (int i = cursor; i < GameAssets.textLines.length; i++) {
					if (drawOffset > listTop - 20
							&& drawOffset < listBottom) {
						drawText(
								g,
								GameAssets.textLines[i],
								13,
								drawOffset, 20, 0, 16777215);

					}
					drawOffset += font.getHeight() + 2;
					// Once the line position after the last line has scrolled above listTop - 20,
					// the text restarts from the bottom of the band.
					if (i == GameAssets.textLines.length - 1
							&& drawOffset < listTop - 20) {
						scrollOffset = listBottom;
					}
					if (drawOffset > listBottom)
						break;
				}

			} catch (Exception exception) {
			}

			g.setClip(0, 0, 208, 208);
			break;

		case 205:
			for (int i = 0; i < menuItems[3][4].length; i++) {
				GameAssets.drawOutlinedString(g, menuItems[3][4][i], null,
						104, 40 + i * (font.getHeight() + 2),
						Graphics.TOP | Graphics.HCENTER,
						16777215, 0);
			}

			GameAssets.drawOutlinedString(g, Game.overwritePrompts[Game.languageIndex], null,
					104, 104,
					Graphics.TOP | Graphics.HCENTER, 16777215,
					0);
			break;

		default:
			// Screen 0 starts one line higher than screens with a header separator.
			textY = 0x20;
			if (screenId == 0)
				textY -= font.getHeight() + 2;

			fadeIndex = fadeStep;
			fadeForward = fadeUp;

			fadeTicks++;

			// fadeStep moves once every second paint and bounces between 0 and 28: 28 steps to 29,
			// becomes 27 and reverses; 0 steps to -1, becomes 1 and reverses.
			if (fadeTicks > 1) {
				fadeTicks = 0;

				if (fadeUp) {
					fadeStep++;
					if (fadeStep >= gradientLight.length) {
						fadeStep -= 2;
						fadeUp = false;
					}
				}

				else {
					fadeStep--;
					if (fadeStep < 0) {
						fadeStep = 1;
						fadeUp = true;
					}
				}
			}


			for (int i = 0; i < menuItems[screenId].length; i++) {
				// On screen 3 the last row is hidden in these cases, and moveDown caps cursor one
				// row earlier under the same conditions.
				if (GameSetup.playMode == 1 && screenId == 3 && i == menuItems[screenId].length - 1) {
					continue;
				}
				if ((CreditsText.firstSideSelected && CreditsText.secondSideSelected || CreditsText.currentMission == 0) && screenId == 3 && i == menuItems[screenId].length - 1) {
					continue;
				}

				// The header uses fadeStep unchanged; row k is k steps further along, reflected at
				// the ends just as fadeStep is.
				if (i != 0) {
					if (fadeForward) {
						fadeIndex++;

						if (fadeIndex >= gradientDark.length) {
							fadeIndex -= 2;
							fadeForward = false;
						}
					}

					else {
						fadeIndex--;

						if (fadeIndex < 0) {
							fadeIndex = 1;
							fadeForward = true;
						}
					}
				}

				for (int j = 0; j < menuItems[screenId][i].length; j++) {
					if (i == cursor) {
						GameAssets.drawOutlinedString(g, menuItems[screenId][i][j], font, 104, textY,
								Graphics.TOP | Graphics.HCENTER,
								gradientLight[fadeIndex], 0);
					} else {
						GameAssets.drawOutlinedString(g, menuItems[screenId][i][j], font, 104, textY,
								Graphics.TOP | Graphics.HCENTER, gradientDark[fadeIndex],
								0);
					}

					textY += font.getHeight() + 2;
				}
				// Separator line under the header row, small gap otherwise
				if (screenId > 0 && i == 0) {
					g.drawLine(26, textY - 2, 182, textY - 2);
					textY += 3;
				} else
					textY++;
			}
			break;
		}

		if (screenId == 1) {

			// Row 2 shows the difficulty name at the bottom. Otherwise the tick sprite shows frame
			// 0 only when row 1 is selected and music is on, and frame 1 in every other case.
			if (cursor == 2) {
				GameAssets.drawOutlinedString(g, difficultyNames[GameSetup.difficulty], font,
						104, 192, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0);
			} else {
				if (cursor == 1 && GameAssets.musicEnabled) {
					GameAssets.tickCrossSprite.setFrame(0);
				} else {
					GameAssets.tickCrossSprite.setFrame(1);
				}

				GameAssets.tickCrossSprite.paint(g, 96, 176);
			}

		}

		if (inList && screenId != 2 && screenId != 202 && screenId != 203
				&& screenId != 204) {
			try {
				// If textLines is null, itemCount is -1 and no scrollbar is drawn.
				itemCount = GameAssets.textLines.length;
			} catch (Exception exception) {
				itemCount = -1;
			}
			if (itemCount > visibleRows) {
				if (itemCount >= visibleRows) {
					// itemCount becomes the number of distinct top positions. For 20 lines and 9
					// rows: 20 - 8 = 12, rowHeight 160 / 12 = 13, track 156 pixels starting at 104
					// - 78 = 26, and the thumb sits at cursor * 13 below that.
					itemCount -= visibleRows - 1;
				}
				rowHeight = listSpan / itemCount;

				listHeight = rowHeight * itemCount;

				g.setColor(colorDark);
				g.fillRect(2, (listCenter - (listHeight >> 1)) - 1,
						8, listHeight + 2);
				g.setColor(colorMid);
				g.fillRect(3, listCenter - (listHeight >> 1), 6,
						listHeight);
				g.setColor(colorLight);
				g.fillRect(3,
						(listCenter - (listHeight >> 1)) + cursor * rowHeight,
						6, rowHeight);

				// The up arrow is hidden only at the very top. The down arrow shows while more
				// lines lie below the last top position.
				if ((cursor != 0)
						|| ((cursor == 0) && (scrollOffset < listTop))) {

					GameAssets.arrowsSprite.setFrame(0);
					GameAssets.arrowsSprite.paint(g, 2, (listCenter - (listHeight >> 1)) - 10
							- bobOffsets[bobIndex]);
				}

				if (cursor < (GameAssets.textLines.length - visibleRows)) {

					GameAssets.arrowsSprite.setFrame(1);
					GameAssets.arrowsSprite.paint(g, 2, (listCenter + (listHeight >> 1)) + 2
							+ bobOffsets[bobIndex]);
				}

				bobIndex++;
				if (bobIndex >= bobOffsets.length) {
					bobIndex = 0;
				}
			}
		}

		GameAssets.drawSoftKeyLabels(g, backLabel, selectLabel);
	}

	private void drawText(Graphics g, String s, int x, int y, int anchor,
			int shadowOffset, int color) {
		// Anchor 20 is Graphics.TOP | LEFT.
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public final void scrollUp() {
		moveUp();

		if (!inList) {
			needsRedraw = false;
			GameAssets.keyUp = false;
			return;
		}

		if (listShown) {

			// Each step moves the text down 4 pixels; a step that would take scrollOffset past
			// listTop + 2 (26) is undone.
			scrollOffset += 4;

			if (scrollOffset > listTop + 2) {
				scrollOffset -= 4;
			}
		}
	}

	public final void scrollDown() {
		moveDown();

		if (!inList) {
			needsRedraw = false;
			GameAssets.keyDown = false;
			return;
		}

		if (listShown) {

			// On screens 100 and 200 a step is undone when cursor is already at the last top
			// position or the text fits in the band. For 20 lines and 9 rows, that happens from
			// cursor 11 on.
			scrollOffset -= 4;

			if ((screenId != 2) && (screenId < 202) && (cursor < GameAssets.textLines.length)) {

				if (GameAssets.textLines.length > visibleRows) {

					if (cursor >= (GameAssets.textLines.length - visibleRows)) {
						scrollOffset += 4;
					}
				} else {
					if (GameAssets.textLines.length <= visibleRows) {
						scrollOffset += 4;
					} else if (cursor >= (GameAssets.textLines.length - 1)) {
						scrollOffset += 4;
					}
				}
			}
		}
	}

	public final void select() {
		activate();
		needsRedraw = false;
	}

	public final void show() {
		needsRedraw = true;

	}

	/**
	 * Carries out the highlighted choice on the current screen, mostly by setting screenId,
	 * cursor, the text to list and a starting scrollOffset.
	 */
	public final void activate() {
		switch (screenId) {

		case 0:
			savedCursor = cursor;
			switch (cursor) {

			case 1:
				screenId = 6;
				GameSetup.gameType = 1;
				cursor = 1;
				break;

			case 2:
				screenId = 5;
				GameSetup.gameType = 0;
				cursor = 1;

				break;

			case 4:
				returnScreen = 0;
				returnCursor = 4;
				screenId = 1;
				cursor = 1;
				break;

			case 3:
				cursor = 1;
				CreditsText.firstSideSelected = false;
				CreditsText.secondSideSelected = false;
				GameSetup.gameType = 0;

				// Which next state is chosen depends only on whether loadStage is below 100.
				if (GameAssets.loadStage < 100) {
					GameAssets.langLoaded = true;
					Game.state = 1;
				} else {
					GameAssets.screenManager.setScreen(2);
					Game.state = 3;
				}
				break;

			case 5:
				screenId = 4;
				cursor = 1;
				break;

			case 6:
				GameAssets.textLines = titleCredits;
				screenId = 2;
				cursor = 0;
				inList = true;
				scrollOffset = listBottom;
				break;

			case 7:
				GameAssets.textLines = quitGameText;
				inList = true;
				screenId = 200;
				cursor = 0;
				scrollOffset = listTop + 5;
				break;
			}
			break;

		case 1:
			switch (cursor) {
			case 1:
				GameAssets.musicEnabled = !GameAssets.musicEnabled;

				// While the openDialog menu is up, the setting changes but playback is left alone.
				if (!busy) {
					if (GameAssets.musicEnabled) {
						GameAssets.musicStarted = false;
						GameAssets.startMusic();
					} else {
						GameAssets.stopMusic();
					}
				}

				break;
			case 2:
				// Cycles 0, 1, 2, 0.
				GameSetup.difficulty++;
				if (GameSetup.difficulty > 2) {
					GameSetup.difficulty = 0;
				}
				break;
			}
			break;

		case 2:
			screenId = 202;
			GameAssets.textLines = publisherCredits;
			cursor = 0;
			scrollOffset = listBottom;
			inList = true;
			break;

		case 3:
			switch (cursor) {
			case 1:
				Game.state = pendingState;
				busy = false;
				GameAssets.stopMusic();
				Gameplay.paused = false;
				break;
			case 2:
				returnScreen = 3;
				returnCursor = 2;
				screenId = 1;
				cursor = 1;
				break;
			case 3:
				screenId = 201;
				break;
			case 4:
				// An existing saved game first goes to the screen 205 confirmation.
				if (CreditsText.hasSavedGame) {
					screenId = 205;
					break;
				}
				startGame();
				break;
			}
			break;

		case 4:
			switch (cursor) {
			case 1:
				GameAssets.textLines = controlsText;
				break;
			case 2:
				GameAssets.textLines = rulesText;
				break;
			case 3:
				GameAssets.textLines = missionsText;
				break;
			case 4:
				GameAssets.textLines = firstPersonText;
				break;
			}
			// Rows 1-4 choose the text to show. Any row below 6 then opens it at the top of the
			// band.
			if (cursor < 6) {
				subCursor = cursor;
				screenId = 100;
				cursor = 0;
				inList = true;
				scrollOffset = listTop;
			}
			break;

		case 5:
		case 6:
			switch (cursor) {
			case 1:
				CreditsText.firstSideSelected = false;
				CreditsText.secondSideSelected = true;
				Gameplay.playingSecondSide = true;
				break;
			case 2:
				CreditsText.firstSideSelected = true;
				CreditsText.secondSideSelected = false;
				Gameplay.playingSecondSide = false;
				break;
			case 3:
				CreditsText.firstSideSelected = true;
				CreditsText.secondSideSelected = true;
				break;
			}
			if (GameAssets.loadStage < 0x64) {
				GameAssets.langLoaded = true;
				Game.state = 1;
			} else {
				GameAssets.screenManager.setScreen(2);
				Game.state = 3;
			}
			break;

		case 200:
			// Progress is saved before Game.running is cleared.
			saveSlot(0);
			GameAssets.stopMusic();
			Game.running = false;
			break;

		case 201:
			inList = false;
			listShown = false;
			busy = false;
			screenId = 0;
			cursor = 1;
			GameAssets.startMusic();
			break;

		case 202:
			screenId = 203;
			GameAssets.textLines = developerCredits;
			cursor = 0;
			inList = true;
			scrollOffset = listBottom;
			break;

		case 203:
			screenId = 204;
			GameAssets.textLines = licensorCredits;
			cursor = 0;
			inList = true;
			scrollOffset = listBottom;
			break;

		case 205:
			startGame();
			break;

		default:
			needsRedraw = false;
			break;
		}
	}

	/**
	 * Each case returns to the screen that led here, with the row that opened it highlighted.
	 */
	public final void goBack() {
		switch (screenId) {

		case 1:
			screenId = returnScreen;
			cursor = returnCursor;

			// Settings are stored whenever screen 1 is left.
			saveSlot(1);
			break;

		case 0:
			break;

		case 2:
		case 202:
		case 203:
		case 204:
			screenId = 0;
			cursor = 6;
			inList = false;
			listShown = false;
			scrollOffset = listBottom;
			break;

		case 3:
			Game.state = pendingState;
			busy = false;
			GameAssets.stopMusic();
			Gameplay.paused = false;
			break;

		case 4:
			screenId = 0;
			cursor = 5;
			listShown = false;
			break;

		case 5:
		case 6:
			screenId = 0;
			cursor = savedCursor;
			break;

		case 201:
			screenId = 3;
			cursor = 3;
			inList = false;
			listShown = false;
			break;

		case 100:
			screenId = 4;
			cursor = subCursor;
			inList = false;
			listShown = false;
			break;

		case 200:
			screenId = 0;
			cursor = 7;
			inList = false;
			listShown = false;
			break;

		case 205:
			screenId = 3;
			cursor = 4;
			break;
		}
	}

	private void moveUp() {
		// While a list is shown, cursor is left alone here; paint derives it from scrollOffset
		// instead.
		if (inList && !listShown) {
			cursor--;
			if (cursor < 0) {
				cursor = 0;
			}
			return;
		}

		else if (!inList) {
			cursor--;
			if (cursor < 1)
				cursor = 1;
		}

	}

	private void moveDown() {
		if (inList && !listShown) {
			cursor++;
			if (cursor > GameAssets.textLines.length - 1) {
				cursor = GameAssets.textLines.length - 1;
			}
			return;
		}

		else if (!inList) {
			if (GameSetup.playMode == 1 && screenId == 3) {
				cursor++;

				// Caps cursor at the second-to-last row because paint hides the last row on screen
				// 3 in these cases.
				if (cursor > menuItems[screenId].length - 2)
					cursor = menuItems[screenId].length - 2;

				return;
			} else if ((CreditsText.firstSideSelected && CreditsText.secondSideSelected || CreditsText.currentMission == 0) && screenId == 3) {
				cursor++;

				if (cursor > menuItems[screenId].length - 2)
					cursor = menuItems[screenId].length - 2;

				return;
			}

			cursor++;
			if (cursor > menuItems[screenId].length - 1) {
				cursor = menuItems[screenId].length - 1;
			}
		}

	}

	/**
	 * Set while the openDialog menu is up. It blocks music start in paint and music toggling in
	 * activate; leaving through screen 3, screen 201 or startGame clears it.
	 */
	public static boolean busy = false;

	/**
	 * Stores the state to return to and shows screen 3 with row 1 highlighted.
	 */
	public final void openDialog(int i) {
		busy = true;
		pendingState = i;
		screenId = 3;
		cursor = 1;
		inList = false;
	}

	/**
	 * Records the current mission and stage as the saved game, calls storeProgress and returns to
	 * the main menu with music on.
	 */
	private void startGame() {
		busy = false;
		screenId = 0;
		cursor = 1;
		CreditsText.hasSavedGame = true;
		CreditsText.savedMission = CreditsText.currentMission;
		CreditsText.savedStage = CreditsText.currentStage;
		CreditsText.storeProgress();
		GameAssets.startMusic();
	}
}
