import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs galaxyHero in MicroEmulator's headless mode with the Siemens device, on a
 * thread of its own (startApp returns only at Quit), and reaches the running
 * MIDlet's objects by reflection: its classes live in MicroEmulator's MIDlet
 * class loader.
 */
class Phone {
	/**
	 * Key codes as keyPressed receives them on the emulated device.
	 */
	static final int FIRE = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, RIGHT_SOFT = -4;
	/**
	 * wipe checks that FILES lies in target/test-phone before deleting anything there.
	 */
	static final File FILES = new File(System.getProperty("siemens.files"));
	static final File SMS = new File(System.getProperty("siemens.sms"));

	final MIDlet midlet;
	final Thread thread;

	/** Empties the phone: its files, SMS folder and record stores (all under target/test-phone). */
	static void wipe() {
		// Refuses any other folder, and also requires user.home to sit directly inside it, so the
		// recursive delete stays within the test phone.
		File phone = FILES.getParentFile();
		if (!phone.getPath().endsWith("target/test-phone")
				|| !new File(System.getProperty("user.home")).getParentFile().equals(phone)) {
			throw new IllegalStateException("the tests' phone must be target/test-phone");
		}
		delete(phone);
	}

	static void delete(File f) {
		// null for a plain file or an unreadable folder. Children go first, because File.delete
		// fails on a folder that is not empty.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	Phone() throws Exception {
		// the threads of an ended MIDlet (its SMS listener) would go on for a while
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i].getName().startsWith("MIDletThread")) {
				threads[i].interrupt();
			}
		}
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		// startApp returns only at Quit, so Headless.main needs a thread of its own. It is a
		// daemon so that a MIDlet that never quits does not keep the JVM alive.
		thread = new Thread() {
			public void run() {
				Headless.main(new String[] { "--device", "org/microemu/device/default/siemens.xml", "--rms", "file", "galaxyHero" });
			}
		};
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 20000;
		// A MIDlet equal to before is not the one this start launched. A display and a current
		// screen show that startApp has got far enough.
		while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null
				|| get(MIDletBridge.getCurrentMIDlet(), "display") == null
				|| current() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(10);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		// Waits, with no time limit, until the splash screens on gameCanvas or the main menu show.
		while (!(current() == get("gameCanvas") || current() == get("mainMenu"))) {
			Thread.sleep(10);
		}
	}

	Displayable current() {
		// Inside the constructor midlet is still null, so the bridge's current MIDlet stands in
		// until it is set.
		MIDlet m = midlet != null ? midlet : MIDletBridge.getCurrentMIDlet();
		return Display.getDisplay(m).getCurrent();
	}

	/** Waits until the phone shows the given screen (MicroEmulator shows a screen a moment after setCurrent). */
	void shows(final Object screen) throws Exception {
		await("screen " + screen, new Condition() {
			public boolean holds() {
				return current() == screen;
			}
		});
	}

	/** A field of the MIDlet, or of what it holds: "gameCanvas.level.levelIndex". */
	Object get(String path) {
		Object o = midlet;
		// A numeric name indexes an array: "gameCanvas.sounds.2" is element 2 of sounds.
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			o = get(o, names[i]);
		}
		return o;
	}

	int getInt(String path) {
		return ((Number) get(path)).intValue();
	}

	void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		// Without a dot the field is the MIDlet's own, such as "state".
		Object o = dot < 0 ? midlet : get(path.substring(0, dot));
		field(o.getClass(), path.substring(dot + 1)).set(o, value);
	}

	static Object get(Object o, String name) {
		if (o.getClass().isArray()) {
			return java.lang.reflect.Array.get(o, Integer.parseInt(name));
		}
		try {
			return field(o.getClass(), name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getDeclaredField sees one class only, so the search walks up the superclasses. setAccessible
	 * opens private fields. Static fields are found too and take null as their object.
	 */
	static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name and argument count on the MIDlet or on one of its fields. */
	Object call(String path, String name, Object... args) throws Exception {
		Object o = path == null ? midlet : get(path);
		// The first method with that name and argument count wins, so overloads of equal count are
		// not told apart. invoke unboxes but does not narrow, so byte parameters need Byte
		// arguments.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Chooses the item with the text of the given index on a List, as the phone's select key does. */
	void choose(String list, int text) throws Exception {
		List l = (List) get(list);
		String item = texts()[text];
		for (int i = 0; i < l.size(); i++) {
			// Compares by identity: an item matches only if the List hands back the very String
			// that texts holds. A different String with the same text does not match.
			if (l.getString(i) == item) {
				l.setSelectedIndex(i, true);
				// Selection goes through commandAction with SELECT_COMMAND, as the List's select
				// key would send it.
				call(null, "commandAction", List.SELECT_COMMAND, l);
				return;
			}
		}
		throw new AssertionError("no item " + item + " in " + list);
	}

	/** Gives the current screen a command (a static Command of galaxyHero, by name). */
	void command(String name) throws Exception {
		// The command goes to whatever screen shows at this moment.
		call(null, "commandAction", (Command) get(midlet, name), current());
	}

	String[] texts() {
		return (String[]) get("texts");
	}

	void press(int key) throws Exception {
		// Pressed then released, so no key stays held. PlayTest calls keyPressed alone where the
		// ship should keep moving.
		call("gameCanvas", "keyPressed", key);
		call("gameCanvas", "keyReleased", key);
	}

	/** Waits until the condition holds, at most 20 seconds. */
	static void await(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Polled every 5 ms. A condition may also act, as toMainMenu's does.
			Thread.sleep(5);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Starts the game and presses FIRE on the splash screens, which brings the main
	 * menu; OK on the new best score that a saved game's score shows there.
	 */
	static Phone toMainMenu() throws Exception {
		final Phone p = new Phone();
		await("main menu", new Condition() {
			public boolean holds() throws Exception {
				// Each poll presses FIRE on the splash canvas or dismisses the best-score form.
				// The 50 ms sleep lets the screen change before the check.
				if (p.current() == p.get("gameCanvas")) {
					p.press(FIRE);
				} else if (p.current() == p.get("infoForm")) {
					p.command("backCommand");
				}
				Thread.sleep(50);
				return p.current() == p.get("mainMenu");
			}
		});
		return p;
	}

	/** Start from the main menu: the stage intro, then FIRE, then play. */
	static Phone play() throws Exception {
		final Phone p = toMainMenu();
		// Text 21 heads the menu when a game is saved and continues it. Otherwise text 5 is first.
		p.choose("mainMenu", ((List) p.get("mainMenu")).getString(0) == p.texts()[5] ? 5 : 21);
		p.shows(p.get("gameCanvas"));
		await("the stage intro", new Condition() {
			public boolean holds() {
				// Game state 11 is the stage intro and 2 is play, reached after FIRE ends the
				// intro.
				return p.getInt("gameCanvas.gameState") == 11;
			}
		});
		p.press(FIRE);
		await("play", new Condition() {
			public boolean holds() {
				return p.getInt("gameCanvas.gameState") == 2;
			}
		});
		return p;
	}

	/** A class of the running MIDlet, for its static members. */
	Class type(String name) throws Exception {
		// Loaded through the MIDlet's class loader, so the statics are the ones the running MIDlet
		// uses.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	Object callStatic(String type, String name, Object... args) throws Exception {
		// Only methods declared in that very class are searched.
		Method[] methods = type(type).getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				methods[i].setAccessible(true);
				return methods[i].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static byte[] read(File f) throws Exception {
		byte[] data = new byte[(int) f.length()];
		java.io.FileInputStream in = new java.io.FileInputStream(f);
		in.read(data);
		in.close();
		return data;
	}

	/** Writes pos.ini as the game does: stage, score, bonus, then the 12 bytes of the shop state. */
	static void savePosition(int stage, int score, int bonus, byte[] shop) throws Exception {
		FILES.mkdirs();
		java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(new File(FILES, "pos.ini")));
		out.writeByte(stage);
		// DataOutputStream writes big-endian: byte 0 is the stage, bytes 1 to 4 the score, 5 to 8
		// the bonus, 9 to 20 the shop; 21 bytes in all.
		out.writeInt(score);
		out.writeInt(bonus);
		out.write(shop);
		out.close();
	}

	boolean ended() throws Exception {
		// Waits up to 10 seconds for startApp to return.
		thread.join(10000);
		return !thread.isAlive();
	}

	/** Ends the MIDlet without (or out of) the high-score dialog, as the test is over. */
	void end() throws Exception {
		if (thread.isAlive()) {
			// quitRequested is static, so it is set with a null object.
			field(midlet.getClass(), "quitRequested").set(null, Boolean.TRUE);
			if (get("gameCanvas") != null) {
				set("gameCanvas.gameState", Integer.valueOf(-1));
			}
			set("state", Integer.valueOf(-1));
			// Up to 100 rounds of 100 ms. scoreCanvas is checked every round, so a dialog that
			// opens after the first check is finished too.
			for (int i = 0; i < 100 && thread.isAlive(); i++) {
				if (get("scoreCanvas") != null) {
					set("scoreCanvas.finished", Boolean.TRUE);
				}
				thread.join(100);
			}
		}
	}
}
