package com.siemens.mp.ui;

import java.io.IOException;

/** Stand-in for the Siemens image loader: hands on to MIDP's Image.createImage. */
public class Image {
	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
