import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Start, options and quit: the build issue's jobs, through the running MIDlet. */
public class StartTest {
	Phone phone;

	@Before
	public void wipe() {
		Phone.wipe();
	}

	@After
	public void end() throws Exception {
		if (phone != null) {
			phone.end();
		}
	}

	static byte[] read(String name) throws Exception {
		File f = new File(Phone.FILES, name);
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(data);
		in.close();
		return data;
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
		options.setSelectedFlags(new boolean[] { false, false, true });
		phone.command("okCommand");
		phone.shows(phone.get("mainMenu"));
		assertEquals(0, read("opt.cfg")[0]);
		assertEquals(0, read("opt.cfg")[1]);
		assertEquals(1, read("opt.cfg")[2]);
		assertEquals(Boolean.FALSE, phone.call("musicPlayer", "isStarted"));
		phone.end();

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
		assertEquals(1, read("opt.cfg")[4]);
		phone.command("backCommand");
		assertTrue(phone.ended());

		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 10);
		assertTrue(phone.ended());
	}
}
