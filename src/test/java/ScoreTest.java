/*
 * Runs the MIDlet's high-score dialog, held in scoreCanvas, against a local HighScoreServer.
 * Before each test the server starts on a free port, and the JVM's HTTP proxy is pointed at it;
 * after each test it stops. toDialog brings a game with points into the dialog, and give presses a
 * command by its index in one of the dialog's command arrays. awaitState polls for a state, waits
 * 300 ms and checks again, so a state that is only passed through is not taken for the one the
 * dialog settles in. SMS travel as files in folders under Phone.SMS.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The high-score dialog (ScoreCanvas), online and by SMS, and incoming SMS. */
public class ScoreTest extends PhoneTest {
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick any free port.
		server = HighScoreServer.start(0);
		useServerAt(server.getAddress().getPort());
	}

	/** The game's HTTP goes through this proxy, so nothing leaves this machine. */
	static void useServerAt(int port) {
		// These are JVM-wide system properties used by HttpURLConnection, so they cover the
		// emulator running in this JVM as well.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@After
	public void stopServer() {
		// Stops whatever server the field holds at the end, including a replacement set up by a
		// test.
		server.stop(0);
	}

	/** Ends a game with the given points into the dialog through "Submit score". */
	Phone toDialog(int points) throws Exception {
		final Phone p = Phone.toMainMenu();
		p.set("gameCanvas.score", Integer.valueOf(points));
		// The higher score shown through showScreen brings up the new-best screen; backCommand
		// closes it before Submit score is chosen.
		p.call(null, "showScreen", p.get("mainMenu")); // the new best score
		p.command("backCommand");
		p.choose("mainMenu", 63);
		// nickBox is checked as well, since scoreCanvas can exist before its nick box does.
		Phone.await("the nick entry", () -> p.get("scoreCanvas") != null && p.get("scoreCanvas.nickBox") != null);
		Thread.sleep(300);
		return p;
	}

	void give(String commands, int index) throws Exception {
		Command c = ((Command[]) phone.get("scoreCanvas." + commands))[index];
		phone.call("scoreCanvas", "commandAction", c, phone.current());
	}

	void enterNick(String nick) throws Exception {
		((TextBox) phone.get("scoreCanvas.nickBox")).setString(nick);
		// backCommand on the nick box confirms the typed nick.
		phone.call("scoreCanvas", "commandAction", phone.get("scoreCanvas.backCommand"), phone.get("scoreCanvas.nickBox"));
	}

	/** Waits for the dialog's state, and for the dialog to settle there, as a player would. */
	void awaitState(final int state) throws Exception {
		Phone.await("dialog state " + state, () -> phone.getInt("scoreCanvas.state") == state);
		Thread.sleep(300);
		assertEquals(state, phone.getInt("scoreCanvas.state"));
	}

	/** Goes online from the score screen: the menu, then Continue. */
	void goOnline() throws Exception {
		awaitState(8);
		give("scoreCommands", 1);
		awaitState(11);
		give("mainCommands", 0);
	}

	/** Another phone has "ace": the dialog with the nick "ace" goes online to the nick-taken form. */
	void toNickTaken() throws Exception {
		// A direct request with another imei registers ace on the server first, so the dialog's
		// nick is taken.
		HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort()
				+ "/hs/user.asp?imei=1&nick=" + HighScoreServer.encode("ace")).openConnection();
		assertEquals(200, other.getResponseCode());
		phone = toDialog(300);
		enterNick("ace");
		goOnline();
		awaitState(7);
	}

	String shown(String form) {
		Form f = (Form) phone.get("scoreCanvas." + form);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			// Every item of the form is cast to StringItem; any other kind of item would throw
			// ClassCastException.
			text.append(((StringItem) f.get(i)).getText());
		}
		return text.toString();
	}

	@Test
	public void quitWithANewBestScoreRunsTheDialogAndKeepsTheNick() throws Exception {
		phone = Phone.toMainMenu();
		phone.set("gameCanvas.score", Integer.valueOf(500));
		phone.call(null, "showScreen", phone.get("mainMenu"));
		phone.command("backCommand");
		// Quit with a new best score runs the dialog; the nick given there must survive a restart
		// in the records.
		phone.choose("mainMenu", 10);
		phone.command("backCommand"); // OK on the closing text ends the game
		Phone.await("the nick entry", () -> phone.get("scoreCanvas") != null && phone.get("scoreCanvas.nickBox") != null);
		enterNick("ace");
		awaitState(8);
		give("scoreCommands", 2); // back: the dialog ends, then the MIDlet
		// ended() joins the MIDlet thread for at most 10 seconds.
		assertTrue(phone.ended());

		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 6);
		assertEquals("ace\n500", ((StringItem) phone.get("infoText")).getText());
	}

	@Test
	public void submitScoreEndsTheGameOnlyWithPoints() throws Exception {
		phone = Phone.toMainMenu();
		phone.choose("mainMenu", 63);
		// Without points, Submit score neither opens the dialog nor ends the MIDlet.
		assertEquals(null, phone.get("scoreCanvas"));
		assertTrue(phone.thread.isAlive());
		phone.end();

		phone = toDialog(200);
		assertEquals(200, Phone.field(phone.type("NameStore"), "highScore").getInt(null));
	}

	@Test
	public void onlineWithAFreeNickShowsTheRankAndTheTopFour() throws Exception {
		phone = toDialog(700);
		enterNick("ace");
		goOnline();
		awaitState(3);
		String[] h = (String[]) phone.get("scoreCanvas.labels");
		// The result form shows label 20 with the rank, a blank line, label 21, then four rows of
		// "rank: nick score"; empty rows read like "2:  0".
		assertEquals(h[20] + " 1\n\n" + h[21] + "1: ace 700\n2:  0\n3:  0\n4:  0\n", shown("resultForm"));
		give("mainCommands", 0);
		awaitState(8);
	}

	@Test
	public void nickTakenOffersAnotherThatCanBeTypedOrTaken() throws Exception {
		toNickTaken();
		assertTrue(shown("nickTakenForm").contains("ace1"));
		give("nickCommands", 1); // type another
		awaitState(0);
		// Typing the taken nick again leads back to the taken form.
		enterNick("ace");
		goOnline();
		awaitState(7);
		give("nickCommands", 0); // take ace1
		awaitState(1);
		give("mainCommands", 0);
		awaitState(3);
		assertTrue(shown("resultForm").contains("1: ace1 300"));
	}

	@Test
	public void anUnknownAnswerToTheTakenOfferedNickShowsTheHelp() throws Exception {
		toNickTaken();
		// The replacement answers every path with the four bytes "busy", which the dialog does not
		// know, so it shows help.
		server.stop(0); // from now on the server answers what the game does not know
		server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("busy".getBytes());
			exchange.close();
		});
		server.start();
		useServerAt(server.getAddress().getPort());
		give("nickCommands", 0); // take ace1
		awaitState(1);
		give("mainCommands", 0);
		awaitState(2);
		phone.shows(phone.get("scoreCanvas.helpForm"));
	}

	@Test
	public void leavingTheNickTakenFormEndsTheDialog() throws Exception {
		toNickTaken();
		give("nickCommands", 2);
		assertTrue(phone.ended());
	}

	@Test
	public void withoutTheServerTheNoConnectionHelpShows() throws Exception {
		// A port taken and released at once has no listener, so the game's connection fails.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		useServerAt(port);
		phone = toDialog(300);
		enterNick("ace");
		goOnline();
		awaitState(2);
		phone.shows(phone.get("scoreCanvas.helpForm"));
	}

	@Test
	public void smsWithoutNumberGoesBackAndWithANumberIsSent() throws Exception {
		phone = toDialog(400);
		enterNick("ace");
		awaitState(8);
		give("scoreCommands", 0);
		awaitState(9);
		// Confirming an empty number goes back to the score screen instead of on to the message.
		phone.call("scoreCanvas", "commandAction", phone.get("scoreCanvas.backCommand"), phone.get("scoreCanvas.phoneBox"));
		awaitState(8);

		give("scoreCommands", 0);
		((TextBox) phone.get("scoreCanvas.phoneBox")).setString("0170123");
		phone.call("scoreCanvas", "commandAction", phone.get("scoreCanvas.backCommand"), phone.get("scoreCanvas.phoneBox"));
		awaitState(10);
		((TextBox) phone.get("scoreCanvas.messageBox")).setString("beat that");
		phone.call("scoreCanvas", "commandAction", phone.get("scoreCanvas.backCommand"), phone.get("scoreCanvas.messageBox"));
		// The SMS is stored in a folder named after the number, with the same suffix the
		// incoming-SMS test uses.
		final File box = new File(Phone.SMS, "0170123:13501592");
		Phone.await("the SMS", () -> box.list() != null && box.list().length == 1);
		awaitState(8);
		byte[] text = Phone.read(box.listFiles()[0]);
		String[] h = (String[]) phone.get("scoreCanvas.labels");
		// The SMS body is label 30, a newline, label 19 with the nick, the score with label 7, a
		// newline, then the typed message.
		assertEquals(h[30] + "\n" + h[19] + " ace\n400 " + h[7] + "\nbeat that", new String(text));
	}

	@Test
	public void incomingSmsShowOnTheMainMenuOneAfterAnother() throws Exception {
		phone = Phone.toMainMenu();
		File box = new File(Phone.SMS, "0815:13501592");
		box.mkdirs();
		for (int i = 1; i <= 2; i++) {
			FileOutputStream out = new FileOutputStream(new File(box, i + ".sms"));
			out.write(("hello " + i).getBytes());
			out.close();
		}
		// The game takes both files and removes them, so the folder is empty once messageCount
		// reaches 2.
		Phone.await("the messages", () -> phone.getInt("messageCount") == 2);
		assertEquals(0, box.list().length);
		phone.choose("mainMenu", 9);
		phone.command("backCommand"); // back to the main menu, which shows the messages
		phone.shows(phone.get("infoForm"));
		String word = phone.texts()[65];
		// The messages show newest first; each backCommand moves to the next, and after the last
		// one the main menu returns.
		assertEquals(word + ": hello 2", ((StringItem) phone.get("infoText")).getText());
		phone.command("backCommand");
		assertEquals(word + ": hello 1", ((StringItem) phone.get("infoText")).getText());
		phone.command("backCommand");
		phone.shows(phone.get("mainMenu"));
	}
}
