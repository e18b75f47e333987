package com.siemens.mp.media;

/** Stand-in for the Siemens media manager: hands out silent players. */
public class Manager {
	public static Player createPlayer(String locator) {
		return new Player();
	}
}
