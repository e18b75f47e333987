/*
 * Plays the game in the emulator and drives its canvas directly by reflection. quiet() stops the
 * level script and empties the enemy and shot slots, so a test can place one enemy, pickup or shot
 * with spawnEnemy or spawnEnemyShot and watch a single effect. It then watches fields such as
 * score, lives and gameState through canvas(). Saved progress is written with Phone.savePosition
 * before the MIDlet starts. It is checked by reading pos.ini back, whose layout is a stage byte,
 * two ints, then the shop bytes from offset 9.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Play, game over, stage clear, the shop, the end of the game and saved progress. */
public class PlayTest extends PhoneTest {
	/**
	 * Reads an int field of the canvas, e.g. canvas("score") reads gameCanvas.score.
	 */
	int canvas(String field) {
		return phone.getInt("gameCanvas." + field);
	}

	/** Holds the level script and clears the screen of enemies and their shots. */
	void quiet() throws Exception {
		// A delay of a million ticks holds the script. Type 0 in every slot is what these tests
		// treat as no enemy and no shot.
		phone.set("gameCanvas.scriptDelay", Integer.valueOf(1000000));
		java.util.Arrays.fill((int[]) phone.get("gameCanvas.enemyType"), 0);
		java.util.Arrays.fill((int[]) phone.get("gameCanvas.enemyShotType"), 0);
	}

	void spawnAtShip(int type) throws Exception {
		// Placing the thing at the ship's own position makes it touch the ship at once, so a
		// pickup is collected without any movement.
		phone.call("gameCanvas", "spawnEnemy", (byte) type, canvas("shipX"), canvas("shipY"), (byte) 0);
	}

	void shootAtShip() throws Exception {
		// The shot starts 320 units to the right of the ship, at its height, and the tests wait
		// for it to reach the ship.
		phone.call("gameCanvas", "spawnEnemyShot", 14, canvas("shipX") + 320, canvas("shipY"), 0);
	}

	/** Brings the level script to its boss entry (99) and waits for the boss. */
	void callBoss() throws Exception {
		byte[] items = (byte[]) phone.get("gameCanvas.level.scriptTypes");
		int boss = 0;
		// The scan has no bound: a script without a 99 entry ends in
		// ArrayIndexOutOfBoundsException.
		while (items[boss] != 99) {
			boss++;
		}
		phone.set("gameCanvas.level.scriptIndex", Integer.valueOf(boss));
		phone.set("gameCanvas.scriptDelay", Integer.valueOf(-124));
		Phone.await("the boss", () -> phone.get("gameCanvas.bossActive") == Boolean.TRUE);
	}

	@Test
	public void shotsKillTheFirstEnemyAndTheScoreRises() throws Exception {
		phone = Phone.play();
		// FIRE is pressed on every poll until a kill adds points.
		Phone.await("a kill", () -> {
			phone.press(Phone.FIRE);
			return canvas("score") > 0;
		});
		assertEquals(10, canvas("score")); // the first enemy, type 3
		// No life is lost on the way; 3 is the starting count.
		assertEquals(3, canvas("lives"));
	}

	@Test
	public void gameKeysSwitchWeaponsAndFireTheMissile() throws Exception {
		Phone.savePosition(1, 0, 0, new byte[] { 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0 }); // a missile, the cannon
		phone = Phone.play();
		quiet();
		phone.press('1'); // GAME_A: back to the cannon's triple shot
		Phone.await("the cannon", () -> canvas("weaponSelect") == 3);
		phone.press(Phone.FIRE);
		// Type 11 in the slot of the latest player shot shows the cannon's triple shot.
		Phone.await("the triple shot", () -> ((int[]) phone.get("gameCanvas.shotType"))[canvas("playerShotIndex")] == 11);
		phone.press('3'); // GAME_B: on round to the first weapon
		Phone.await("the first weapon", () -> canvas("weaponSelect") == 0);

		// Two enemies at different heights: type 3 gives 10 points and type 4 gives 50, so a score
		// of 60 means both fell to the missile.
		phone.call("gameCanvas", "spawnEnemy", (byte) 3, 1200, 100, (byte) 0);
		phone.call("gameCanvas", "spawnEnemy", (byte) 4, 1200, 600, (byte) 1);
		phone.press('7'); // GAME_C
		Phone.await("the missile", () -> canvas("bombs") == 0);
		// the missile hides before its blast hits: wait for the points of both enemies, wherever they were
		Phone.await("the missile's blast", () -> canvas("score") == 10 + 50);
	}

	@Test
	public void anEnemyWithAnExtraInTheSlotOfTheLastOneWithAnExtraKeepsATypeOfItsOwn() throws Exception {
		phone = Phone.play();
		quiet();
		// While paused, the spawned enemies neither move nor fire, so the slots stay as they are
		// written.
		phone.press('0'); // pause: the game stands still while the enemies come
		Thread.sleep(100);
		// Seven spawns go into six slots. Spawns 0 and 6 use type 34, and spawn 6 reuses the slot
		// of spawn 0.
		for (int i = 0; i <= 6; i++) { // 34 is type 3 with an extra; the seventh takes the first one's slot
			phone.call("gameCanvas", "spawnEnemy", (byte) (i % 6 == 0 ? 34 : 3), 1200, 100, (byte) 0);
		}
		int slot = canvas("spawnIndex");
		int[] types = (int[]) phone.get("gameCanvas.enemyType");
		// The stored type is the plain 3, not 34; the extra is kept apart from it.
		assertEquals(3, types[slot]);
		phone.call("gameCanvas", "damageEnemy", slot, 100);
		// Killing the enemy with 100 damage puts its extra, type 1, into the next slot with
		// wraparound, e.g. slot 5 puts it in slot 0.
		assertEquals(1, types[(slot + 1) % 6]); // its extra, the points pickup
	}

	@Test
	public void pickupsAddPointsAndRestoreLives() throws Exception {
		phone = Phone.play();
		quiet();
		spawnAtShip(1);
		// Pickup type 1 is worth 500 points; type 2 refills lives from 1 back to 3.
		Phone.await("points", () -> canvas("score") == 500);
		phone.set("gameCanvas.lives", Integer.valueOf(1));
		spawnAtShip(2);
		Phone.await("lives back", () -> canvas("lives") == 3);
	}

	@Test
	public void enemyShotsAndWallsCostLives() throws Exception {
		phone = Phone.play();
		quiet();
		shootAtShip();
		Phone.await("a hit", () -> canvas("lives") == 2);

		// Only keyPressed is sent, with no release, so the ship keeps climbing until the ceiling's
		// walls hit it and push it back to y 64 or more.
		phone.call("gameCanvas", "keyPressed", Phone.UP); // to the ceiling, which has walls
		Phone.await("the ceiling", () -> canvas("shipY") < 64);
		Phone.await("a wall", () -> canvas("lives") == 1);
		Phone.await("the ship pushed off the wall", () -> canvas("shipY") >= 64);
	}

	@Test
	public void gameOverShowsItsSplashThenTheMainMenuWithTheNewBestScore() throws Exception {
		phone = Phone.play();
		quiet();
		// With one life left, one hit ends the game, and 730 then shows as the new best score.
		phone.set("gameCanvas.score", Integer.valueOf(730));
		phone.set("gameCanvas.lives", Integer.valueOf(1));
		shootAtShip();
		Phone.await("the game-over splash", () -> canvas("gameState") == 3);
		phone.shows(phone.get("infoForm"));
		assertEquals("730", ((StringItem) phone.get("infoText")).getText());
		phone.command("backCommand");
		phone.shows(phone.get("mainMenu"));
	}

	@Test
	public void killingTheBossClearsTheStageAndOpensTheShop() throws Exception {
		phone = Phone.play();
		callBoss();
		assertEquals(26, ((int[]) phone.get("gameCanvas.enemyType"))[0]);
		// Twenty lives let the ship keep firing from the boss's height without a game over.
		phone.set("gameCanvas.lives", Integer.valueOf(20));
		Phone.await("the boss's end", () -> {
			phone.press(Phone.FIRE); // the boss comes in at the ship's height
			return phone.get("gameCanvas.bossDefeated") == Boolean.TRUE;
		});
		Phone.await("the ship flying out", () -> canvas("gameState") == 5);
		Phone.await("the next level", () -> canvas("level.levelIndex") == 2);
		// endScreen is null until the shop is first built, hence the null check.
		Phone.await("the shop", () -> phone.get("endScreen") != null && phone.current() == phone.get("endScreen"));
	}

	@Test
	public void shopSellsWhatCreditsPayForAndLeavingSavesAndStartsTheNextStage() throws Exception {
		phone = Phone.play();
		// The score of 1000 becomes the shop's credits. startEndScreen opens the shop without a
		// boss fight.
		phone.set("gameCanvas.score", Integer.valueOf(1000));
		phone.set("gameCanvas.level.levelIndex", Integer.valueOf(2));
		phone.call(null, "startEndScreen");
		phone.shows(phone.get("endScreen"));
		Phone.await("the shop's items", () -> ((int[]) phone.get("endScreen.itemCounts"))[1] == 1);
		for (int i = 0; i < 5; i++) {
			phone.call("endScreen", "keyPressed", Phone.RIGHT); // to the armor
		}
		phone.call("endScreen", "keyPressed", Phone.FIRE);
		// Armor costs 250 (1000 to 750) and the engine 700 (750 to 50). The radar at 500 is
		// refused, so the credits stay at 50.
		assertEquals(750, phone.getInt("endScreen.credits"));
		phone.call("endScreen", "keyPressed", Phone.LEFT); // the engine
		phone.call("endScreen", "keyPressed", Phone.FIRE);
		assertEquals(50, phone.getInt("endScreen.credits"));
		for (int i = 0; i < 3; i++) {
			phone.call("endScreen", "keyPressed", Phone.RIGHT); // the radar, 500
		}
		phone.call("endScreen", "keyPressed", Phone.FIRE);
		assertEquals(50, phone.getInt("endScreen.credits"));
		for (int i = 0; i < 8; i++) {
			phone.call("endScreen", "keyPressed", Phone.LEFT);
		}
		phone.call("endScreen", "keyPressed", Phone.FIRE); // the first tab leaves
		phone.shows(phone.get("gameCanvas"));
		Phone.await("the intro of stage 2", () -> canvas("gameState") == 11);

		byte[] pos = StartTest.read("pos.ini");
		assertEquals(2, pos[0]);
		// Bytes 5 to 8 are the second int, written big-endian by DataOutputStream; the shop bytes
		// start at offset 9.
		assertEquals(950, ((pos[5] & 0xff) << 24) | ((pos[6] & 0xff) << 16) | ((pos[7] & 0xff) << 8) | (pos[8] & 0xff));
		assertEquals(4, pos[9 + 1]); // weapon level: engine
		assertEquals(8, pos[9 + 5]); // armor
		assertEquals(0, pos[9 + 2]); // no radar

		phone.press(Phone.FIRE);
		Phone.await("play", () -> canvas("gameState") == 2);
		phone.press(Phone.FIRE);
		Phone.await("a shot", () -> ((int[]) phone.get("gameCanvas.shotType"))[canvas("playerShotIndex")] == 4);
		assertEquals(52 + 8, ((int[]) phone.get("gameCanvas.shotVelX"))[canvas("playerShotIndex")]);
	}

	@Test
	public void clearingTheFourthStageShowsTheClosingText() throws Exception {
		// Starting at stage 4 makes this boss, type 28, the last one, whose death shows texts[14]
		// rather than the shop.
		Phone.savePosition(4, 5000, 4000, new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		phone = Phone.play();
		assertEquals(4, canvas("level.levelIndex"));
		callBoss();
		assertEquals(28, ((int[]) phone.get("gameCanvas.enemyType"))[0]);
		phone.call("gameCanvas", "damageEnemy", 0, 100);
		phone.shows(phone.get("infoForm"));
		assertEquals(phone.texts()[14], ((StringItem) phone.get("infoText")).getText());
	}

	@Test
	public void savedStageScoreAndShopStateComeBackAfterARestart() throws Exception {
		phone = Phone.toMainMenu();
		// The shop array is changed in memory before the MIDlet's own savePosition writes it,
		// together with stage 3, score 1200 and bonus 300.
		byte[] shop = (byte[]) phone.get("gameCanvas.saveData");
		shop[6] = 2; // two missiles
		phone.call(null, "savePosition", 3, 1200, 300);
		phone.end();

		phone = Phone.toMainMenu();
		javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) phone.get("mainMenu");
		assertEquals(phone.texts()[21], menu.getString(0));
		assertEquals(phone.texts()[19], menu.getString(1));
		// Continuing restores the stage, the score, the bonus count and, from shop byte 6, the two
		// missiles.
		phone.choose("mainMenu", 21);
		Phone.await("the intro of stage 3", () -> canvas("gameState") == 11);
		assertEquals(3, canvas("level.levelIndex"));
		assertEquals(1200, canvas("score"));
		assertEquals(300, canvas("bonusCount"));
		assertEquals(2, canvas("bombs"));
	}
}
