package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
* Animated sprite with multi-sequence animation support.
* Wraps MIDP Sprite class using 1D tile indices for frame lookup.
* Each sequence defines an ordered array of frame indices.
*/
public final class AnimatedSprite {

    /** Underlying MIDP Sprite instance. */
    private Sprite sprite;
    /** Load parameter stored at creation; not used by this class. */
    private int tileX;
    /** Load parameter stored at creation; not used by this class. */
    private int tileY;
    /** Width of each animation frame in pixels. */
    private int frameWidth;
    /** Height of each animation frame in pixels. */
    private int frameHeight;
    /** Whether the sprite is currently mirrored horizontally. */
    private boolean flipped;

    /** Per-sequence frame index arrays. */
    public int[][] frameSequences;
    /** Currently active animation sequence index. */
    private int sequenceIndex;
    /** Current position within the active sequence. */
    private int frameIndex;
    /** Current frame tile index being displayed. */
    private int currentFrame;

    /** Reference pixel X-offset (sprite origin in local coordinates). */
    private int refX = 0;
    /** Reference pixel Y-offset (sprite origin in local coordinates). */
    private int refY = 0;

    /**
     * Creates a sprite from an image path with a specific reference pixel.
     * @param imagePath resource path for the image
     * @param tileY stored load parameter
     * @param tileX stored load parameter
     * @param tileWidth width of each frame in pixels
     * @param tileHeight height of each frame in pixels
     * @param refX reference pixel X
     * @param refY reference pixel Y
     */
    public AnimatedSprite(String imagePath, int tileY, int tileX, int tileWidth, int tileHeight, int refX, int refY) {
        // setReferencePixel uses the Sprite that loadImage creates, so this order is required. If
        // the image fails to load, sprite stays null.
        loadImage(imagePath, tileY, tileX, tileWidth, tileHeight);
        setReferencePixel(refX, refY);
    }

    /**
     * Creates a sprite from an image path with default reference pixel (0,0).
     * @param imagePath resource path for the image
     * @param tileY stored load parameter
     * @param tileX stored load parameter
     * @param tileWidth width of each frame in pixels
     * @param tileHeight height of each frame in pixels
     */
    public AnimatedSprite(String imagePath, int tileY, int tileX, int tileWidth, int tileHeight) {
        loadImage(imagePath, tileY, tileX, tileWidth, tileHeight);
    }

    /**
     * Loads the image and creates the underlying Sprite object.
     * Resets animation state and mirroring.
     * @param imagePath resource path for the image
     * @param tileY stored load parameter
     * @param tileX stored load parameter
     * @param tileWidth width of each frame in pixels
     * @param tileHeight height of each frame in pixels
     */
    public final void loadImage(String imagePath, int tileY, int tileX, int tileWidth, int tileHeight) {
        try {
            // If loading fails, sprite keeps its previous value (null on the first load), and the
            // state below is still reset.
            sprite = new Sprite(Image.createImage(imagePath), tileWidth, tileHeight);
        } catch (Exception e) {
            // Ignore loading errors.
        }
        this.tileX = tileX;
        this.tileY = tileY;
        this.frameWidth = tileWidth;
        this.frameHeight = tileHeight;
        sequenceIndex = 0;
        frameIndex = 0;
        currentFrame = 0;
        flipped = false;
    }

    /**
     * Sets the reference pixel position used as the sprite origin.
     * @param refX reference pixel X offset
     * @param refY reference pixel Y offset
     */
    public final void setReferencePixel(int refX, int refY) {
        // The offsets are also kept here because paintAt uses them to cull by the frame's top-left
        // corner.
        sprite.defineReferencePixel(refX, refY);
        this.refX = refX;
        this.refY = refY;
    }

    /**
     * Sets the sprite rotation/orientation transform.
     * @param orientation rotation index (0=0, 1=90, 2=180, 3=270 degrees)
     */
    public final void setOrientation(int orientation) {
        // setTransform replaces the whole transform, so this and setMirrored override each other.
        // Values outside 0-3 leave the transform unchanged.
        switch (orientation) {
            case 0:
                sprite.setTransform(0);   // No transform (0 degrees)
                return;
            case 1:
                sprite.setTransform(5);   // Rotate 90 degrees clockwise
                return;
            case 2:
                sprite.setTransform(3);   // Rotate 180 degrees
                return;
            case 3:
                sprite.setTransform(6);   // Rotate 270 degrees clockwise (90 CCW)
                return;
        }
    }

    /**
     * Sets horizontal mirror (flip) state.
     * @param mirrored true to flip horizontally
     */
    public final void setMirrored(boolean mirrored) {
        // Clearing the mirror sets transform 0, which also drops any orientation set by
        // setOrientation.
        flipped = mirrored;
        if (flipped) {
            sprite.setTransform(2);  // Horizontal flip
        } else {
            sprite.setTransform(0);  // No transform
        }
    }

    /**
     * Selects a frame animation sequence. Resets to the first frame
     * if the sequence differs from the current one.
     * @param seqIndex sequence index (0 to frameSequences.length-1)
     */
    public final void setSequence(int seqIndex) {
        // Selecting the active sequence again does nothing, so callers may set it every frame
        // without restarting the animation.
        if (seqIndex == sequenceIndex) {
            return;
        }
        sequenceIndex = seqIndex;
        frameIndex = 0;
        setFrame(0);
    }

    /**
     * Sets the current position within the active sequence.
     * Falls back to the raw frame index if frameSequences is null.
     * @param frame frame index within the current sequence
     */
    public final void setFrame(int frame) {
        // A frame outside the sequence falls back to position 0, which is the sequence's first
        // tile. Without sequences, frame is the raw tile index.
        try {
            if (frameSequences == null) {
                currentFrame = frame;
                frameIndex = frame;
            } else {
                currentFrame = frameSequences[sequenceIndex][frame];
                frameIndex = frame;
            }
        } catch (Exception e) {
            if (frameSequences == null) {
                frameIndex = 0;
                currentFrame = 0;
            } else {
                frameIndex = 0;
                currentFrame = frameSequences[sequenceIndex][0];
            }
        }
    }

    /**
     * Returns the sprite frame height in pixels.
     * @return frame height
     */
    public final int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Advances to the next frame in the active sequence. Loops back
     * to the first frame when the end is reached. No-op if
     * frameSequences is null.
     */
    public final void nextFrame() {
        if (frameSequences == null) {
            return;
        } else if (++frameIndex >= frameSequences[sequenceIndex].length) {
            setFrame(0);
        } else {
            setFrame(frameIndex);
        }
    }

    /**
     * Paints the current frame at the specified screen coordinates.
     * Culls the draw if it falls entirely outside the viewport.
     * @param g Graphics context
     * @param screenX screen X coordinate
     * @param screenY screen Y coordinate
     */
    public final void paintAt(Graphics g, int screenX, int screenY) {
        // Culls against the fixed 176x208 screen using the frame's top-left corner. With refX 8
        // and frameWidth 16, screenX -7 gives edges -15 and 1, so it is drawn; screenX -9 gives a
        // right edge of -1, so it is skipped.
        if (screenX - refX <= 176 && screenY - refY <= 208 && screenX - refX + frameWidth >= 0 && screenY - refY + frameHeight >= 0) {
            // The tile is passed to the MIDP Sprite only here, so setFrame and nextFrame never
            // touch the Sprite.
            sprite.setFrame(currentFrame);
            // The reference pixel, not the top-left corner, lands on (screenX, screenY).
            sprite.setRefPixelPosition(screenX, screenY);
            sprite.paint(g);
        }
    }
}
