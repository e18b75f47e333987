import static org.junit.Assert.*;

import java.io.RandomAccessFile;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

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

	@Test
	public void startReachesMainMenuWithItsTexts() throws Exception {
		phone = Phone.toMainMenu();
		List menu = (List) phone.get("mainMenu");
		assertEquals("Galaxy Hero", menu.getTitle());
		String[] items = new String[menu.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menu.getString(i);
		}
		assertArrayEquals(new String[] { "Start", "Records", "Submit score", "Help", "Info", "Music", "Options", "Quit" }, items);
		assertTrue(new java.io.File(Phone.FILES, "sfx7.si3").exists());
	}
}
