package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wrapper that provides functionality beyond <code>Sprite</code>
 */
public final class AnimatedSprite
{
  private Sprite      sprite;
  private int         sequence;
  private int         frame;
  private int         frameIndex;

  private boolean     mirrored;

  public int[][]      sequences;
  private int         sheetWidth, sheetHeight;

  private int         frameWidth, frameHeight;
  private int         refX = 0, refY = 0;

  public AnimatedSprite( String filename, int SHEET_Width, int SHEET_Height, int FRAME_Width, int FRAME_Height, int px, int py )
  {
    load( filename, SHEET_Width, SHEET_Height, FRAME_Width, FRAME_Height );
    setReferencePixel( px, py );
  }
  public AnimatedSprite( String filename, int SHEET_Width, int SHEET_Height, int FRAME_Width, int FRAME_Height )
  {
    load( filename, SHEET_Width, SHEET_Height, FRAME_Width, FRAME_Height  );
  }

  /**
   * Loads a resource
   * @param name
   */
  public final void load( String name, int SHEET_Width, int SHEET_Height, int FRAME_Width, int FRAME_Height  )
  {
    try { sprite = new Sprite( Image.createImage( name ), FRAME_Width, FRAME_Height ); } catch(Exception e) { }
    sheetWidth = SHEET_Width;
    sheetHeight = SHEET_Height;
    frameWidth = FRAME_Width;
    frameHeight = FRAME_Height;
    sequence = 0;
    frameIndex = 0;
    frame = 0;
    mirrored = false;
  }

  /**
   * Sets the reference pixel for this sprite
   * @param x
   * @param y
   */
  public final void setReferencePixel( int x, int y )
  {
    sprite.defineReferencePixel( x, y );
    refX = x;
    refY = y;
  }

  /**
   * Sets the rotation for this sprite: 0, 90, 180 or 270 degrees
   * @param transform
   */
  public final void setTransform( int transform )
  {
    switch(transform)
    {
      // Values other than 0 to 3 leave the transform unchanged.
      case 0: sprite.setTransform(Sprite.TRANS_NONE); break;
      case 1: sprite.setTransform(Sprite.TRANS_ROT90); break;
      case 2: sprite.setTransform(Sprite.TRANS_ROT180); break;
      case 3: sprite.setTransform(Sprite.TRANS_ROT270); break;
    }
  }

  /**
   * Toggle flipping the left/right for this sprite
   * @param mirrored
   */
  public final void setMirrored( boolean mirrored )
  {
    // Mirroring replaces any rotation from setTransform, as the sprite holds one transform.
    this.mirrored = mirrored;
    if(this.mirrored)
    {
      sprite.setTransform(Sprite.TRANS_MIRROR);
    }
    else
    {
      sprite.setTransform(Sprite.TRANS_NONE);
    }
  }

  /**
   * Set the sprite's <code>sequence</code>
   * @param sequence Index of the <code>sequence</code> to set
   */
  public final void setSequence( int sequence )
  {
    // Selecting the running sequence again keeps its current position instead of restarting it.
    if(sequence == this.sequence) return; // Same
    this.sequence = sequence;

    frameIndex = 0;
    setFrame(0);
  }

  /**
   * Set the sprite's <code>frame</code>
   * @param frame Index of the <code>frame</code> to set
   */
  public final void setFrame( int frame )
  {
    try
    {
      // frameIndex is the position inside the current sequence; frame is the sheet frame it maps
      // to. Without sequences both take the given value.
      if (this.sequences == null) { this.frame = frame; this.frameIndex = frame; } else this.frame = this.sequences[this.sequence][frame]; this.frameIndex = frame;
    }
    catch(Exception e)
    {
      // An index past the sequence end falls back to its first entry.
      if (this.sequences == null) { this.frame = 0; this.frameIndex = 0; } else this.frame = this.sequences[this.sequence][0]; this.frameIndex = 0;
    }
  }

  /**
   * Gets the height of this sprite
   * @return height of sprite
   */
  public final int getHeight()
  {
    return frameHeight;
  }

  /**
   * Animates, loops the current sequence
   */
  public final void nextFrame()
  {
    // Without sequences there is nothing to advance, so the frame stays put.
    if(sequences == null) return;

    frameIndex++;
    // This wraps to the start; with a 4-entry sequence frameIndex runs 0,1,2,3,0.
    if(frameIndex >= sequences[sequence].length) setFrame(0);
    else setFrame(frameIndex);
  }

  /**
   * Paints the sprite
   * @param g
   * @param x
   * @param y
   */
  public final void paint( Graphics g, int x, int y )
  {
    // Painting is skipped when the frame box, top-left at (x-refX, y-refY), lies wholly outside
    // the 176x220 screen.
    if ((x-refX > 176) || (y-refY > 220) || (x-refX+frameWidth < 0) || (y-refY+frameHeight < 0)) { } else
    {
      sprite.setFrame(frame);
      sprite.setRefPixelPosition(x, y);
      sprite.paint(g);
    }
  }
}
