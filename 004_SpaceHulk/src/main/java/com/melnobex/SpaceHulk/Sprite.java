package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames drawn around its reference pixel. Unit sheets hold one frame per facing.
 */
public final class Sprite
{
  private javax.microedition.lcdui.game.Sprite sprite;
  private int         frame;

  private int         frameWidth, frameHeight;
  private int         refX = 0, refY = 0;

  // columns and rows describe the sheet; frames are numbered along its rows
  public Sprite( String filename, int columns, int rows, int frameW, int frameH, int px, int py )
  {
    try { sprite = new javax.microedition.lcdui.game.Sprite( Image.createImage( filename ), frameW, frameH ); } catch(Exception e) { }
    frameWidth = frameW;
    frameHeight = frameH;
    // The reference pixel, px and py within a frame, is where draw places the sprite.
    sprite.defineReferencePixel( px, py );
    refX = px;
    refY = py;
  }

  /**
   * Set the sprite's <code>frame</code>
   * @param frame Index of the <code>frame</code> to set
   */
  public final void setFrame( int frame )
  {
    this.frame = frame;
  }

  public final int getFrameWidth()
  {
    return frameWidth;
  }

  /**
   * Same as getFrameWidth, since every frame of the sheet has one width.
   */
  public final int getWidth()
  {
    return frameWidth;
  }

  /**
   * Draws the frame with its reference pixel at x, y
   * @param g
   * @param x
   * @param y
   */
  public final void draw( Graphics g, int x, int y )
  {
    // Skips frames wholly off the 128x128 screen. For example, refX 8, width 16 and x=-10 gives a
    // right edge of -2, so nothing is drawn.
    if ((x-refX > 128) || (y-refY > 128) || (x-refX+frameWidth < 0) || (y-refY+frameHeight < 0)) { } else
    {
      sprite.setFrame(frame);
      sprite.setRefPixelPosition(x, y);
      sprite.paint(g);
    }
  }
}
