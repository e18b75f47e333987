import java.io.DataInputStream;

import javax.microedition.io.Connector;

public class LevelData {

	public int stage = 0;
	public byte[] wallData;
	public byte[] itemData;
	public byte[] enemyData;
	public byte[] pathData;
	public byte[] bonusData;
	public byte[] tileData;
	public byte[] objectData;

	public int levelIndex = 3; //set to level 3
	public static final int MAX_LEVEL = 7;

	public int startX = 50;
	public int startY = 70;

	public static final int TILE_SIZE = 44;

	public LevelData() {
		tileData = new byte[350];
		objectData = new byte[5 * 7 * 14];

		wallData = new byte[127];
		itemData = new byte[127];
		enemyData = new byte[127];
		pathData = new byte[127];
		bonusData = new byte[127];
	}

	public void loadLevel() {
		try {
			DataInputStream in = Connector.openDataInputStream("resource:r\\lvl"
					+ String.valueOf(levelIndex) + ".lvl");

			in.readFully(tileData);
			in.readFully(objectData);

			in.readFully(wallData);
			in.readFully(enemyData);
			in.readFully(pathData);
			in.readFully(bonusData);
			in.readFully(itemData);

			in.close();
			in = null;

		} catch (Exception e) {
			System.out.println(e); //Debug
		}
	}
        

}
