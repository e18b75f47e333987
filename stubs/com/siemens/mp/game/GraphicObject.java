package com.siemens.mp.game;

/** Stand-in for the Siemens renderer's base of what a GraphicObjectManager holds. */
public class GraphicObject {
	private boolean visible = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}
}
