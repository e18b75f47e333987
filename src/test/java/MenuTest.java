/*
 * Drives the main menu and the pause menu of the running MIDlet through Phone. Each test starts
 * the game in the emulator with toMainMenu or play, picks list items by the index of their text
 * with choose, and gives commands by field name. It then checks which screen shows, or what the
 * info form's text holds. Some tests end the MIDlet and start a new one, to check what a restart
 * reads back from the record store or from pos.ini.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The main menu's and the pause menu's items, through the running MIDlet. */
public class MenuTest extends PhoneTest {
	/**
	 * Reads the info form's StringItem, which the menu's record, help, info and music items fill
	 * with their text.
	 */
	String info() {
		return ((StringItem) phone.get("infoText")).getText();
	}

	/**
	 * setCurrentName and the highScore field are set first, and saveRecords is called last, so
	 * that it finds both values in place.
	 */
	void storeRecord(String nick, int score) throws Exception {
		phone.callStatic("NameStore", "setCurrentName", nick);
		// The null receiver works because highScore is static; Phone.field also searches
		// superclasses.
		Phone.field(phone.type("NameStore"), "highScore").setInt(null, score);
		phone.callStatic("NameStore", "saveRecords");
	}

	@Test
	public void recordsShowTheStoredNickThenTheBestScoreAndClearStaysAfterRestart() throws Exception {
		// The first run only stores ace with 300 and ends, so the second run must read them back
		// from the record store.
		phone = Phone.toMainMenu();
		storeRecord("ace", 300);
		phone.end();

		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 6);
		phone.shows(phone.get("infoForm"));
		// The record text is the nick, a newline, then the best score.
		assertEquals("ace\n300", info());
		phone.command("backCommand");
		// A score above the stored 300, shown through showScreen(mainMenu), brings up the new-best
		// screen; the next backCommand closes it.
		phone.set("gameCanvas.score", Integer.valueOf(450)); // a game that beat it
		phone.call(null, "showScreen", phone.get("mainMenu"));
		phone.command("backCommand");
		phone.choose("mainMenu", 6);
		assertEquals("450", info());
		phone.command("clearCommand");
		// clearCommand resets the shown record to "0" at once.
		assertEquals("0", info());
		phone.end();

		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 6);
		// After a restart the text is "\n0": an empty nick line and the cleared score, so the
		// clear was saved.
		assertEquals("\n0", info());
	}

	@Test
	public void helpFromMainMenuAndFromPauseMenuGoesBackWhereItCameFrom() throws Exception {
		phone = Phone.toMainMenu();
		// Texts are taken from the first run and compared in the second, so both runs must load
		// the same text table.
		String[] t = phone.texts();
		phone.choose("mainMenu", 7);
		phone.shows(phone.get("infoForm"));
		// The help text is texts 16, 18, 17 and 20, joined in that order.
		assertEquals(t[16] + t[18] + t[17] + t[20], info());
		phone.command("backCommand");
		phone.shows(phone.get("mainMenu"));
		phone.end();

		phone = Phone.play();
		phone.press(Phone.RIGHT_SOFT);
		phone.shows(phone.get("pauseMenu"));
		phone.choose("pauseMenu", 7);
		phone.shows(phone.get("infoForm"));
		assertEquals(t[16] + t[18] + t[17] + t[20], info());
		phone.command("backCommand");
		// backCommand returns to the menu that opened help, here the pause menu rather than the
		// main menu.
		phone.shows(phone.get("pauseMenu"));
	}

	@Test
	public void infoShowsCreditsWithVersionAndTheAuthorForDevuser7() throws Exception {
		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 8);
		assertEquals("Galaxy Hero, version 1.72", info());
		// After the current name is set to this particular nick, the same item adds a second line
		// to the credits.
		phone.callStatic("NameStore", "setCurrentName", "devuser7");
		phone.choose("mainMenu", 8);
		assertEquals("Galaxy Hero, version 1.72\nvon Jan Beispiel", info());
	}

	@Test
	public void musicShowsItsText() throws Exception {
		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 9);
		phone.shows(phone.get("infoForm"));
		assertEquals(phone.texts()[14], info());
		assertEquals(phone.texts()[15], ((Form) phone.get("infoForm")).getTitle());
	}

	@Test
	public void levelsAsksThenOkStartsStageOneAndNoGoesBack() throws Exception {
		// A saved stage 3 makes the first main-menu item texts[21], and the levels item asks
		// before it discards that progress.
		Phone.savePosition(3, 900, 100, new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		phone = Phone.toMainMenu();
		List menu = (List) phone.get("mainMenu");
		assertEquals(phone.texts()[21], menu.getString(0));
		phone.choose("mainMenu", 19);
		assertEquals(phone.texts()[22], info());
		phone.command("cancelCommand");
		phone.shows(menu);
		assertEquals(phone.texts()[19], menu.getString(1));

		phone.choose("mainMenu", 19);
		// On this question backCommand confirms: pos.ini is rewritten with stage 1, the score
		// restarts at 0, and the first item goes back to texts[5].
		phone.command("backCommand");
		phone.shows(phone.get("gameCanvas"));
		assertEquals(1, StartTest.read("pos.ini")[0]);
		assertEquals(1, phone.getInt("gameCanvas.level.levelIndex"));
		assertEquals(0, phone.getInt("gameCanvas.score"));
		assertEquals(phone.texts()[5], menu.getString(0));
		Phone.await("the intro of stage 1", () -> phone.getInt("gameCanvas.gameState") == 11);
	}

	@Test
	public void pauseMenuOpensWithSoftOrRedKeyContinuesAndQuitsToTheSplashScreens() throws Exception {
		phone = Phone.play();
		// The test's name calls this the red key; it opens the pause menu just as RIGHT_SOFT does.
		phone.press(-12);
		phone.shows(phone.get("pauseMenu"));
		phone.choose("pauseMenu", 12);
		phone.shows(phone.get("gameCanvas"));
		assertEquals(2, phone.getInt("state"));
		phone.press(Phone.RIGHT_SOFT);
		phone.shows(phone.get("pauseMenu"));
		phone.choose("pauseMenu", 10);
		phone.shows(phone.get("gameCanvas"));
		// Quit first sets gameState 12 on the canvas; the splash screens then lead back to the
		// main menu.
		assertEquals(12, phone.getInt("gameCanvas.gameState"));
		Phone.await("the main menu after the splash screens", () -> phone.current() == phone.get("mainMenu"));
	}

	@Test
	public void keyZeroPausesWithTheBoxAndResumes() throws Exception {
		phone = Phone.play();
		phone.press('0');
		assertEquals(Boolean.TRUE, phone.get("gameCanvas.paused"));
		// The first sleep lets the pause take hold. An unchanged worldScrollA 50 ms later shows
		// that the world stands still.
		Thread.sleep(20);
		int scroll = phone.getInt("gameCanvas.worldScrollA");
		Thread.sleep(50);
		assertEquals(scroll, phone.getInt("gameCanvas.worldScrollA"));
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(104, 64);
		phone.call("gameCanvas", "paint", screen.getGraphics());
		int[] pixel = new int[1];
		// The masks drop alpha: the pixel at (21, 19) must be white, and the one at (20, 18),
		// diagonally outside it, black.
		screen.getRGB(pixel, 0, 1, 21, 19, 1, 1); // inside the pause box
		assertEquals(0xffffff, pixel[0] & 0xffffff);
		screen.getRGB(pixel, 0, 1, 20, 18, 1, 1); // its frame
		assertEquals(0, pixel[0] & 0xffffff);
		phone.press('0');
		assertEquals(Boolean.FALSE, phone.get("gameCanvas.paused"));
		Phone.await("play going on", () -> phone.getInt("gameCanvas.worldScrollA") > scroll);
	}

	@Test
	public void optionsSwitchLightMusicSoundsAndVibrationAndReturnToThePauseMenu() throws Exception {
		// The emulator prints light and vibrator changes to System.out, so output is captured here
		// and restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			phone = Phone.play();
			phone.press(Phone.RIGHT_SOFT);
			phone.choose("pauseMenu", 4);
			phone.shows(phone.get("optionList"));
			((List) phone.get("optionList")).setSelectedFlags(new boolean[] { false, false, false });
			phone.command("okCommand");
			phone.shows(phone.get("pauseMenu"));
			assertTrue(printed.toString().contains("Light: off"));
			phone.call("gameCanvas", "playSound", 2);
			// With all three flags off, sound 2 does not start and vibrate prints nothing.
			assertEquals(Boolean.FALSE, phone.call("gameCanvas.sounds.2", "isStarted"));
			phone.call("gameCanvas", "vibrate", 300);
			assertFalse(printed.toString().contains("Vibrator: 300 ms"));

			// A second round sets all three flags on and expects the opposite of each check.
			phone.choose("pauseMenu", 4);
			((List) phone.get("optionList")).setSelectedFlags(new boolean[] { true, true, true });
			phone.command("okCommand");
			assertTrue(printed.toString().contains("Light: on"));
			phone.call("gameCanvas", "playSound", 2);
			assertEquals(Boolean.TRUE, phone.call("gameCanvas.sounds.2", "isStarted"));
			phone.call("gameCanvas", "vibrate", 300);
			assertTrue(printed.toString().contains("Vibrator: 300 ms"));
		} finally {
			System.setOut(out);
		}
	}
}
