/*
 * Draws a scrolling tile map onto a 176x220 screen: render turns a world position into the first
 * visible tile and a pixel offset, paints black and a tiled background, then renderTiles clips one
 * 40x40 cell of tileSheet per non-zero tileMap entry. renderTiles reads the tileX and tileY left
 * by render, so render must run first.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{
  public static int viewTilesX    = 7;
  public static int viewTilesY    = 7;
  public static int tileWidth     = 40;
  public static int tileHeight    = 40;
  public static int originX       = 20;
  public static int originY       = 20;
  public static int scale         = 1639;

  public static Image tileSheet;
  public static int[][] tileMap = new int[64][64];

  private static int tileX, tileY,
                     scrollX, scrollY;

  public static final void render( Graphics g, int x, int y )
  {
    // scale is about 65536/40, so this divides by the tile size; x=100 gives 163900>>16 = 2, and
    // scrollX = -(100-80) = -20.
    tileX = ( x * scale ) >> 16;
    tileY = ( y * scale ) >> 16;
    scrollX = -( x - tileX * tileWidth );
    scrollY = -( y - tileY * tileHeight );

    g.setClip(0, 0, 176, 220);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    // The background moves at a sixteenth of x, wrapping every 128 pixels to match copies drawn
    // 128 apart.
    int tx = x >>4&127;
    int ty = y >>7;

    for(int i = 0; i < 2; i++)
    {
      g.drawImage(GameAssets.tacmapBackground, (i << 7) - tx, 0 - ty, Graphics.TOP|Graphics.LEFT);
      g.drawImage(GameAssets.tacmapBackground, (i << 7) - tx, 0 - ty + GameAssets.tacmapBackground.getHeight(), Graphics.TOP|Graphics.LEFT);
    }

    renderTiles( g, scrollX, scrollY );
  }

  static int clipDx, clipDy,
             clipOffsetX, clipOffsetY,// positive only
             col, row,
             screenX, screenY,
             tileValue, frameCol, frameRow;

  public static final void renderTiles( Graphics g, int startX, int startY )
  {
    for (screenY = startY, row = tileY; row < tileY + viewTilesY; screenY += tileHeight, row++ )
    {
      if(row >= 0)
      {
        for (screenX = startX, col = tileX; col < tileX + viewTilesX; screenX += tileWidth, col++)
        {
          if(col >= 0)
          {
            tileValue = tileMap[col][row];
            if(tileValue > 0)
            {
              // Values are 1-based in a sheet four frames wide: 5 gives row 1 col 0; 4 gives col
              // -1, corrected to row 0 col 3.
              frameRow = tileValue >> 2;
              frameCol = tileValue - (frameRow << 2) - 1;
              if(frameCol < 0)
              {
                frameCol = 3;
                frameRow -= 1;
              }

              clipDx = 0;
              clipDy = 0;
              clipOffsetX = 0;
              clipOffsetY = 0;

              // 136 is 176 minus one tile width, so the clip stops at the right edge; a negative
              // position starts the clip at 0 and narrows it by the overhang.
              if(screenX > 136)
              {
                clipDx = 136 - screenX;
              }
              else if (screenX < 0)
              {
                clipOffsetX = Math.abs( screenX );
                clipDx = screenX;
              }
              if(screenY > 180)
              {
                clipDy = 180 - screenY;
              }
              else if (screenY < 0)
              {
                clipOffsetY = Math.abs( screenY );
                clipDy = screenY;
              }

              g.setClip( (screenX + clipOffsetX), (screenY + clipOffsetY), tileWidth + clipDx, tileHeight + clipDy );
              // Shifting the sheet by the frame offset puts that frame under the clip; 20 is
              // TOP|LEFT.
              g.drawImage( tileSheet, screenX - (tileWidth*frameCol), screenY - (tileHeight*frameRow), 20 );
            }
          }
        }
      }
    }
  }

}
