package com.siemens.mp.game;

/** Stand-in for the phone's vibrator: prints one line a call. */
public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.out.println("Vibrator: " + duration + " ms");
	}
}
