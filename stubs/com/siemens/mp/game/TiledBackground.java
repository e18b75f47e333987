package com.siemens.mp.game;

/** Stand-in for the Siemens tiled background: keeps its map position and visibility; draws nothing. */
public class TiledBackground extends GraphicObject {
	private int mapX, mapY;

	public TiledBackground(byte[] tilePixels, byte[] tileMask, byte[] map, int widthInTiles, int heightInTiles) {
	}

	public void setPositionInMap(int x, int y) {
		mapX = x;
		mapY = y;
	}
}
