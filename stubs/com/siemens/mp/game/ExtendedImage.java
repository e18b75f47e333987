package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens off-screen image: wraps the Image it is given.
 * Colour 0 is the phone's white background, any other black.
 */
public class ExtendedImage {
	private final Image image;

	public ExtendedImage(Image image) {
		this.image = image;
	}

	public void clear(byte color) {
		Graphics g = image.getGraphics();
		g.setColor(color == 0 ? 0xffffff : 0);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Draws the image on MicroEmulator's display image at x, y of the canvas;
	 * nothing where there is none. The emulator's classes are reached through the
	 * system class loader, since the MIDlet's class loader holds copies of its own.
	 */
	public void blitToScreen(int x, int y) {
		try {
			Class factory = ClassLoader.getSystemClassLoader().loadClass("org.microemu.device.DeviceFactory");
			Object device = factory.getMethod("getDevice", new Class[0]).invoke(null, new Object[0]);
			Object display = device.getClass().getMethod("getDeviceDisplay", new Class[0]).invoke(device, new Object[0]);
			Image screen = (Image) display.getClass().getMethod("getDisplayImage", new Class[0]).invoke(display, new Object[0]);
			Object origin = display.getClass().getMethod("getDisplayPaintable", new Class[0]).invoke(display, new Object[0]);
			if (screen != null) {
				screen.getGraphics().drawImage(image, x + origin.getClass().getField("x").getInt(origin),
						y + origin.getClass().getField("y").getInt(origin), Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
		}
	}
}
