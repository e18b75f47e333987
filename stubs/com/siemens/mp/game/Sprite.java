package com.siemens.mp.game;

/**
 * Stand-in for the Siemens sprite: keeps position, frame, visibility and a
 * collision rectangle (the whole sprite until set); draws nothing, the art being blank.
 */
public class Sprite extends GraphicObject {
	private int x, y, frame;
	private int hitX, hitY, hitWidth, hitHeight;

	public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int numFrames) {
		hitWidth = width;
		hitHeight = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getXPosition() {
		return x;
	}

	public int getYPosition() {
		return y;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getFrame() {
		return frame;
	}

	public void setCollisionRectangle(int x, int y, int width, int height) {
		hitX = x;
		hitY = y;
		hitWidth = width;
		hitHeight = height;
	}

	/** True when both sprites are visible and their collision rectangles overlap. */
	public boolean isCollidingWith(Sprite other) {
		if (!getVisible() || !other.getVisible()) {
			return false;
		}
		int left = x + hitX, top = y + hitY;
		int otherLeft = other.x + other.hitX, otherTop = other.y + other.hitY;
		return left < otherLeft + other.hitWidth && otherLeft < left + hitWidth
				&& top < otherTop + other.hitHeight && otherTop < top + hitHeight;
	}
}
