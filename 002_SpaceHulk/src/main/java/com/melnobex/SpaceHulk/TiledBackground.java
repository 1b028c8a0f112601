package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Tiled map renderer.
* Draws a 7x7 window of the tile map over a scrolling backdrop image,
* with edge clipping for smooth scrolling.
*/
public final class TiledBackground {

    /** Number of tile columns visible in the viewport. */
    public static int tileCols = 7;
    /** Number of tile rows visible in the viewport. */
    public static int tileRows = 7;
    /** Tile width in pixels. */
    public static int tileWidth = 40;
    /** Tile height in pixels. */
    public static int tileHeight = 40;
    public static int marginX = 20;
    public static int marginY = 20;
    /** 16.16 fixed-point factor converting pixel positions to tile indices (about 1/40). */
    public static int parallaxScale = 1639;
    /** Sprite sheet image containing all tile frames. */
    public static Image tileImage;
    /** Tile map storing tile indices (1-based, 0 = empty). */
    public static int[][] tileMap = new int[64][64];
    /** Starting tile column index for the current render. */
    private static int startTileX;
    /** Starting tile row index for the current render. */
    private static int startTileY;
    /** Horizontal pixel offset for the current render. */
    private static int offsetX;
    /** Vertical pixel offset for the current render. */
    private static int offsetY;
    /** Horizontal scroll offset of the backdrop image. */
    private static int scrollX;
    /** Vertical scroll offset of the backdrop image. */
    private static int scrollY;

    /** Computed right-edge clipping adjustment for tile rendering. */
    static int clipRightAdjust;
    /** Computed bottom-edge clipping adjustment for tile rendering. */
    static int clipBottomAdjust;
    /** Computed left-edge clipping offset for tile rendering. */
    static int clipLeftOffset;
    /** Computed top-edge clipping offset for tile rendering. */
    static int clipTopOffset;
    /** Current tile column index being rendered. */
    static int tileCol;
    /** Current tile row index being rendered. */
    static int tileRow;
    /** Current screen X position for tile drawing. */
    static int drawX;
    /** Current screen Y position for tile drawing. */
    static int drawY;
    /** Current tile value (1-based index, 0 = empty). */
    static int tileValue;
    /** Row portion of the decoded tile frame. */
    static int frameRow;
    /** Column portion of the decoded tile frame. */
    static int frameCol;

    /**
     * Renders the full background: clears the screen, draws the slowly
     * scrolling backdrop image twice side by side and stacked, and then
     * the tile layer with edge clipping.
     *
     * @param g Graphics context
     * @param posX camera X position in world pixels
     * @param posY camera Y position in world pixels
     */
    public static final void render(Graphics g, int posX, int posY) {
        // 1639 is 65536 / 40 rounded up, so pixel 40 maps to tile 1 and pixel 39 to tile 0. The
        // rounding first moves a tile boundary at posX 2759 (tile 69 instead of 68), which is
        // beyond the 64-tile map.
        startTileX = posX * parallaxScale >> 16;
        startTileY = posY * parallaxScale >> 16;
        // The offset is minus the camera's position inside its tile: posX 95 gives tile 2 and
        // offsetX -15.
        offsetX = -(posX - startTileX * tileWidth);
        offsetY = -(posY - startTileY * tileHeight);
        // renderTiles leaves the last tile's clip set, so the full screen is restored here before
        // clearing. Anything drawn after render must reset the clip as well.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // The backdrop moves at 1/16 of camera X, wrapping every 128 pixels, and at 1/128 of
        // camera Y without wrapping.
        scrollX = posX >> 4 & 0x7F;
        scrollY = posY >> 7;
        for (int i = 0; i < 2; i++) {
            // Copies at x 0 and 128 match the 0x7F wrap, and anchor 20 is TOP | LEFT. The second
            // copy is stacked one image height below.
            g.drawImage(MenuView.tacmapBackground, (i << 7) - scrollX, -scrollY, 20);
            g.drawImage(MenuView.tacmapBackground, (i << 7) - scrollX, -scrollY + MenuView.tacmapBackground.getHeight(), 20);
        }
        renderTiles(g, offsetX, offsetY);
    }

    /**
     * Renders the tile grid to the viewport with edge clipping.
     * Decodes each non-zero tile value into spritesheet row/column
     * coordinates and draws from the tileImage source.
     *
     * @param g Graphics context
     * @param startX starting tile pixel offset
     * @param startY starting tile pixel offset
     */
    public static final void renderTiles(Graphics g, int startX, int startY) {
        drawY = startY;
        // Seven 40-pixel rows and columns cover the 176x208 screen plus a partial tile. Only
        // negative indices are skipped; a startTileX or startTileY above 57 runs past the 64x64
        // map.
        for (tileRow = startTileY; tileRow < startTileY + tileRows; tileRow++) {
            if (tileRow >= 0) {
                drawX = startX;
                for (tileCol = startTileX; tileCol < startTileX + tileCols; tileCol++) {
                    if (tileCol < 0) {
                        drawX += tileWidth;
                    } else {
                        // The map is indexed [column][row].
                        tileValue = tileMap[tileCol][tileRow];
                        if (tileValue > 0) {
                            // Decodes a 1-based index into a sheet 4 tiles wide, equal to (v - 1)
                            // / 4 and (v - 1) % 4. Value 5 gives row 1, column 0; value 4 gives
                            // row 1, column -1, which is corrected to row 0, column 3.
                            frameRow = tileValue >> 2;
                            frameCol = tileValue - (frameRow << 2) - 1;
                            if (frameCol < 0) {
                                frameCol = 3;
                                frameRow--;
                            }
                            clipRightAdjust = 0;
                            clipBottomAdjust = 0;
                            clipLeftOffset = 0;
                            clipTopOffset = 0;
                            // 136 and 168 are the screen size minus one tile. drawX 150 gives a
                            // clip width of 40 - 14 = 26; drawX -15 moves the clip to x 0 with
                            // width 25.
                            if (drawX > 136) {
                                clipRightAdjust = 136 - drawX;
                            } else if (drawX < 0) {
                                clipRightAdjust = drawX;
                                clipLeftOffset = Math.abs(drawX);
                            }
                            if (drawY > 168) {
                                clipBottomAdjust = 168 - drawY;
                            } else if (drawY < 0) {
                                clipBottomAdjust = drawY;
                                clipTopOffset = Math.abs(drawY);
                            }
                            // The clip limits drawing to one tile cell on screen, so the whole
                            // sheet can be drawn shifted and only the chosen frame shows.
                            g.setClip(drawX + clipLeftOffset, drawY + clipTopOffset, tileWidth + clipRightAdjust, tileHeight + clipBottomAdjust);
                            g.drawImage(tileImage, drawX - tileWidth * frameCol, drawY - tileHeight * frameRow, 20);
                        }
                        drawX += tileWidth;
                    }
                }
                drawY += tileHeight;
            } else {
                // Rows above the map still advance drawY, which keeps later rows aligned.
                drawY += tileHeight;
            }
        }
    }
}
