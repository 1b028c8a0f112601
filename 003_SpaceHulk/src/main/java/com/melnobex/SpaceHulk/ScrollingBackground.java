/*
 * Draws the map view each frame: a slowly scrolling backdrop image, then a 7x7 window of 40x40
 * cells from a 64x64 tile map, each cut out of one tile sheet. render turns the map pixel position
 * into a first cell and a pixel offset, paints the backdrop and then calls drawTiles. Intermediate
 * values live in static fields shared by both methods.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBackground {

	public static int viewTilesX = 7;

	public static int viewTilesY = 7;

	public static int tileWidth = 40;

	public static int tileHeight = 40;

	public static int tileOffsetX = 20;

	public static int tileOffsetY = 20;

	/**
	 * 65536 / 40 is about 1638, so multiplying by this and shifting right 16 divides by 40: mapX
	 * 100 gives column 2.
	 */
	public static int scaleFactor = 1639;

	public static Image tileSheet;

	public static int tileMap[][] = new int[64][64];

	private static int scaledX;

	private static int scaledY;

	private static int startX;

	private static int startY;

	private static int bgOffsetX;

	private static int bgOffsetY;

	static int clipDX;

	static int clipDY;

	static int clipOffsetX;

	static int clipOffsetY;

	static int tileCol;

	static int tileRow;

	static int drawX;

	static int drawY;

	static int tileValue;

	static int frameIndex;

	static int tileIndex;

	public static final void render(Graphics g, int mapX, int mapY) {

		scaledX = mapX * scaleFactor >> 16;
		scaledY = mapY * scaleFactor >> 16;

		// For mapX 100 the first column starts at -(100 - 80) = -20.
		startX = -(mapX - scaledX * tileWidth);
		startY = -(mapY - scaledY * tileHeight);

		g.setClip(0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);

		// The backdrop moves horizontally at 1/16 of the map speed, wrapping every 128 pixels, and
		// vertically at 1/128.
		bgOffsetX = mapX >> 4 & 0x7f;
		bgOffsetY = mapY >> 7;

		for (int i = 0; i < 3; i++) {

			g.drawImage(GameAssets.tacmapBackground, (i << 7) - bgOffsetX, -bgOffsetY,
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(GameAssets.tacmapBackground, (i << 7) - bgOffsetX, -bgOffsetY
					+ GameAssets.tacmapBackground.getHeight(), Graphics.TOP
					| Graphics.LEFT);
		}

		drawTiles(g, startX, startY);
	}

	public static final void drawTiles(Graphics g, int startX, int startY) {

		drawY = startY;

		for (tileRow = scaledY; tileRow < scaledY + viewTilesY; tileRow++) {

			if (tileRow < 0) {
				drawY += tileHeight;
			} else {

				drawX = startX;

				for (tileCol = scaledX; tileCol < scaledX + viewTilesX; tileCol++) {

					if (tileCol < 0) {
						drawX += tileWidth;
					} else {

						tileValue = tileMap[tileCol][tileRow];

						if (tileValue > 0) {
							// Values count from 1 across four columns per sheet row. 1-4 are row
							// 0, columns 0-3. 8 gives row 2, column -1, which is corrected to row
							// 1, column 3.
							tileIndex = tileValue >> 2;
							frameIndex = (tileValue - (tileIndex << 2)) - 1;

							if (frameIndex < 0) {
								frameIndex = 3;
								tileIndex--;
							}

							clipDX = 0;
							clipDY = 0;
							clipOffsetX = 0;
							clipOffsetY = 0;

							// Clips each cell to the screen: a cell at drawX 180 keeps 40 - 12 =
							// 28 pixels, and a cell at -15 starts at 0 and keeps 25.
							if (drawX > 168) {
								clipDX = 168 - drawX;
							} else if (drawX < 0) {
								clipDX = drawX;
								clipOffsetX = Math.abs(drawX);
							}
							if (drawY > 168) {
								clipDY = 168 - drawY;
							} else if (drawY < 0) {
								clipDY = drawY;
								clipOffsetY = Math.abs(drawY);
							}

							g.setClip(drawX + clipOffsetX, drawY + clipOffsetY,
									tileWidth + clipDX, tileHeight + clipDY);
							g.drawImage(tileSheet, drawX - tileWidth
									* frameIndex, drawY - tileHeight * tileIndex,
									Graphics.TOP | Graphics.LEFT);
						}
						drawX += tileWidth;
					}
				}
				drawY += tileHeight;
			}
		}
	}
}
