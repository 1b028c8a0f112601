/*
 * Plays frame animations from one image that a MIDP Sprite cuts into equal frames. load builds the
 * Sprite and resets the animation state. A caller fills frameSequences, picks one with setSequence
 * and steps it with nextFrame. Those calls only record the frame; paint applies it, places the
 * Sprite by its reference pixel and skips frames lying fully off the 208x208 screen.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {

	private Sprite sprite;

	private int rows;

	private int columns;

	private int frameWidth;

	private int frameHeight;

	private boolean mirrored;

	/**
	 * Has one row per sequence, each entry a frame number in the image. While this is null,
	 * setFrame takes frame numbers directly and nextFrame does nothing.
	 */
	public int[][] frameSequences;

	private int sequenceIndex;

	private int frameIndex;

	private int currentFrame;

	/**
	 * Kept so that paint can find the frame's top-left corner from the reference position it is
	 * given.
	 */
	private int refX = 0;

	private int refY = 0;

	public AnimatedSprite(String imagePath, int columns, int rows, int frameWidth, int frameHeight, int refX, int refY) {
		load(imagePath, columns, rows, frameWidth, frameHeight);
		setReferencePixel(refX, refY);
	}

	public AnimatedSprite(String imagePath, int columns, int rows, int frameWidth, int frameHeight) {
		load(imagePath, columns, rows, frameWidth, frameHeight);
	}

	public final void load(String imagePath, int columns, int rows, int frameWidth, int frameHeight) {
		try {
			sprite = new Sprite(Image.createImage(imagePath), frameWidth, frameHeight);
		} catch (Exception exception) {
		}
		this.rows = rows;
		this.columns = columns;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.sequenceIndex = 0;
		this.frameIndex = 0;
		this.currentFrame = 0;
		this.mirrored = false;
	}

	public final void setReferencePixel(int refX, int refY) {
		sprite.defineReferencePixel(refX, refY);
		this.refX = refX;
		this.refY = refY;
	}

	/**
	 * Modes 0-3 map to the MIDP transforms none, rotate 90, rotate 180 and rotate 270. Any other
	 * mode leaves the transform unchanged.
	 */
	public final void setTransformMode(int mode) {
		switch (mode) {
		case 0:
			sprite.setTransform(0);
			break;

		case 1:
			sprite.setTransform(5);
			break;

		case 2:
			sprite.setTransform(3);
			break;

		case 3:
			sprite.setTransform(6);
			break;
		}
	}

	public final void setMirrored(boolean flipHorizontal) {
		mirrored = flipHorizontal;

		if (mirrored) {
			sprite.setTransform(2);
		} else
			sprite.setTransform(0);
	}

	public final void setSequence(int sequence) {
		// Reselecting the sequence already playing returns early, so calling this every tick does
		// not restart the animation.
		if (sequence == sequenceIndex)
			return;

		sequenceIndex = sequence;
		frameIndex = 0;
		setFrame(0);
	}

	public final void setFrame(int frame) {
		try {
			if (frameSequences == null) {
				currentFrame = frame;
				frameIndex = frame;
			} else {
				currentFrame = frameSequences[sequenceIndex][frame];
				frameIndex = frame;
			}
		} catch (Exception exception) {
			// An index past the end of the sequence falls back to the sequence's first entry.
			if (frameSequences == null) {
				frameIndex = 0;
				currentFrame = 0;
			} else {
				frameIndex = 0;
				currentFrame = frameSequences[sequenceIndex][0];
			}
		}
	}

	public final int getFrameHeight() {
		return frameHeight;
	}

	public final void nextFrame() {
		if (frameSequences == null)
			return;

		frameIndex++;

		// Wraps around: in a 3-entry sequence, frameIndex 2 steps to 3 and goes back to entry 0.
		if (frameIndex >= frameSequences[sequenceIndex].length) {
			setFrame(0);
		} else
			setFrame(frameIndex);
	}

	public final void paint(Graphics g, int x, int y) {

		// Skip drawing when the frame lies entirely off the 208x208 screen
		if (x - this.refX > 208 || y - this.refY > 208
				|| x - this.refX + frameWidth < 0 || y - this.refY + frameHeight < 0)
			return;

		sprite.setFrame(currentFrame);
		sprite.setRefPixelPosition(x, y);
		sprite.paint(g);
	}
}
