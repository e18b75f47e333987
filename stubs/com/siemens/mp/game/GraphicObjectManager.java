package com.siemens.mp.game;

import java.util.Vector;

/** Stand-in for the Siemens sprite renderer: keeps its objects; paints nothing, the art being blank. */
public class GraphicObjectManager {
	private final Vector objects = new Vector();

	public void addObject(GraphicObject object) {
		objects.addElement(object);
	}

	public void paint(ExtendedImage image, int x, int y) {
	}
}
