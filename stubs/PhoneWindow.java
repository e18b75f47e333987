import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts MicroEmulator's phone window at about a phone's speed: the game moves one
 * step each time it is painted, and MicroEmulator would otherwise paint as often
 * as the game asks, some 900 times a second.
 */
public class PhoneWindow {
	public static void main(String[] args) {
		EventDispatcher.maxFps = 20;
		Main.main(args);
	}
}
