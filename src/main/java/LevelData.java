/*
 * Loads one level from the resource "r\lvl<levelIndex>.lvl" into fixed-size arrays that are
 * allocated once and reused for every level. The file is read straight through: 350 tile bytes,
 * 490 object bytes (5 * 7 * 14), then five 127-byte script tables. Any read failure is only
 * printed, so the arrays keep whatever was read before the failure.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;

public class LevelData {

	public int scriptIndex = 0;
	public byte[] scriptDelays;
	public byte[] scriptTypes;
	public byte[] scriptX;
	public byte[] scriptY;
	public byte[] scriptPaths;
	public byte[] tileData;
	public byte[] objectData;

	public int levelIndex = 3; //set to level 3
	public static final int MAX_LEVEL = 7;

	public int tileMapWidth = 50;
	public int objectMapWidth = 70;

	public static final int TILE_SIZE = 44;

	public LevelData() {
		tileData = new byte[350];
		objectData = new byte[5 * 7 * 14];

		scriptDelays = new byte[127];
		scriptTypes = new byte[127];
		scriptX = new byte[127];
		scriptY = new byte[127];
		scriptPaths = new byte[127];
	}

	public void loadLevel() {
		try {
			DataInputStream in = Connector.openDataInputStream("resource:r\\lvl"
					+ String.valueOf(levelIndex) + ".lvl");

			in.readFully(tileData);
			in.readFully(objectData);

			// The file stores the script tables in the order delays, X, Y, paths, types, not in
			// field order, and each must be exactly 127 bytes.
			in.readFully(scriptDelays);
			in.readFully(scriptX);
			in.readFully(scriptY);
			in.readFully(scriptPaths);
			in.readFully(scriptTypes);

			in.close();
			in = null;

		} catch (Exception e) {
			System.out.println(e); //Debug
		}
	}
        

}
