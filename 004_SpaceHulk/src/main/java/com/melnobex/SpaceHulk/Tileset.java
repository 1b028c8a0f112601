/*
 * Paints the 128 by 128 map view for world pixel position x, y: a black fill, a slowly scrolling
 * background image, then the 24-pixel tiles of the 64 by 64 tiles grid. drawMap sets tileX and
 * tileY, and renderTiles reads them, so renderTiles depends on drawMap running first.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tileset
{
  public static int viewTilesX    = 7;
  public static int viewTilesY    = 7;
  public static int tileWidth     = 24;
  public static int tileHeight    = 24;
  public static int viewExtraX    = 12;
  public static int viewExtraY    = 12;
  public static int scale         = 2731;

  public static Image tileImage;
  public static int[][] tiles = new int[64][64];

  private static int tileX, tileY,
                     scrollX, scrollY;

  public static final void drawMap( Graphics g, int x, int y )
  {
    // x * 2731 >> 16 approximates x / 24, since 65536 / 24 is about 2730.7, and it stays exact
    // across the 64-tile map. Example: x 50 gives 136550 >> 16 = 2, so tileX is 2 and scrollX is
    // -(50 - 48) = -2.
    tileX = ( x * scale ) >> 16;
    tileY = ( y * scale ) >> 16;
    scrollX = -( x - tileX * tileWidth );
    scrollY = -( y - tileY * tileHeight );

    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);

    // The background moves at 1/16 of the map's speed across, wrapped to 128 pixels, and at 1/128
    // down; copies 128 pixels apart and one image height apart cover the wrap.
    int tx = x >>4&127;
    int ty = y >>7;

    for(int i = 0; i < 2; i++)
    {
      g.drawImage(GameUtils.backgroundImage, (i << 7) - tx, 0 - ty, Graphics.TOP|Graphics.LEFT);
      g.drawImage(GameUtils.backgroundImage, (i << 7) - tx, 0 - ty + GameUtils.backgroundImage.getHeight(), Graphics.TOP|Graphics.LEFT);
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
            tileValue = tiles[col][row];
            if(tileValue > 0)
            {
              // A tile value v > 0 picks frame v - 1 of a four-column sheet. v 5 gives row 1,
              // column 0, while v 4 gives column -1, corrected to row 0, column 3.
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

              // 104 is 128 minus the tile size, so the clip is trimmed to the screen edge: screenX
              // -5 gives a clip starting at 0 with width 19, and screenX 110 gives width 18.
              if(screenX > 104)
              {
                clipDx = 104 - screenX;
              }
              else if (screenX < 0)
              {
                clipOffsetX = Math.abs( screenX );
                clipDx = screenX;
              }
              if(screenY > 104)
              {
                clipDy = 104 - screenY;
              }
              else if (screenY < 0)
              {
                clipOffsetY = Math.abs( screenY );
                clipDy = screenY;
              }

              g.setClip( (screenX + clipOffsetX), (screenY + clipOffsetY), tileWidth + clipDx, tileHeight + clipDy );
              // The whole sheet is drawn shifted so the chosen frame lands on the cell, and the
              // clip hides the other frames; anchor 20 is TOP|LEFT.
              g.drawImage( tileImage, screenX - (tileWidth*frameCol), screenY - (tileHeight*frameRow), 20 );
            }
          }
        }
      }
    }
  }

}
