/*
 * Runs the game's MIDlet to its main menu through Phone and checks three jobs: the menu's title
 * and items plus the unpacked sound files, option flags that survive a restart through opt.cfg,
 * and a quit that shows the closing text the first time and ends at once on the next start. Each
 * second start in a test uses a fresh phone after the first has ended.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Start, options and quit: the build issue's jobs, through the running MIDlet. */
public class StartTest extends PhoneTest {
	/**
	 * Reads a whole file from Phone.FILES, the folder in which the test expects the game's saved
	 * files.
	 */
	static byte[] read(String name) throws Exception {
		return Phone.read(new File(Phone.FILES, name));
	}

	@Test
	public void startUnpacksSoundsAndReachesMainMenuWithItsTexts() throws Exception {
		phone = Phone.toMainMenu();
		List menu = (List) phone.get("mainMenu");
		assertEquals("Galaxy Hero", menu.getTitle());
		String[] items = new String[menu.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menu.getString(i);
		}
		assertArrayEquals(new String[] { "Start", "Records", "Submit score", "Help", "Info", "Music", "Options", "Quit" }, items);
		assertTrue(new File(Phone.FILES, "music.si3").exists());
		assertTrue(new File(Phone.FILES, "sfx10.si3").exists());
	}

	@Test
	public void optionsAreSavedAndComeBackAtTheNextStart() throws Exception {
		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 4);
		List options = (List) phone.get("optionList");
		phone.shows(options);
		// Only the third option is turned on. After OK, bytes 0 to 2 of opt.cfg are expected to
		// hold 0, 0 and 1, and the music player must stay stopped.
		options.setSelectedFlags(new boolean[] { false, false, true });
		phone.command("okCommand");
		phone.shows(phone.get("mainMenu"));
		assertEquals(0, read("opt.cfg")[0]);
		assertEquals(0, read("opt.cfg")[1]);
		assertEquals(1, read("opt.cfg")[2]);
		assertEquals(Boolean.FALSE, phone.call("musicPlayer", "isStarted"));
		phone.end();

		// A second start must load opt.cfg back into optionList's flags.
		phone = Phone.toMainMenu();
		boolean[] flags = new boolean[3];
		((List) phone.get("optionList")).getSelectedFlags(flags);
		assertArrayEquals(new boolean[] { false, false, true }, flags);
	}

	@Test
	public void quitShowsTheClosingTextOnceThenEnds() throws Exception {
		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 10);
		Form info = (Form) phone.get("infoForm");
		phone.shows(info);
		assertEquals(phone.texts()[15], info.getTitle());
		assertEquals(phone.texts()[14], ((StringItem) phone.get("infoText")).getText());
		// Byte 4 of opt.cfg is 1 once the closing text has been shown. The second start below
		// expects the same menu choice to end the MIDlet without showing the form.
		assertEquals(1, read("opt.cfg")[4]);
		phone.command("backCommand");
		assertTrue(phone.ended());

		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 10);
		assertTrue(phone.ended());
	}
}
