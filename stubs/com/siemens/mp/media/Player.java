package com.siemens.mp.media;

/** Stand-in for a Siemens sound player: keeps whether it is started; plays no sound. */
public class Player {
	private boolean started;

	public void addPlayerListener(PlayerListener l) {
	}

	public void removePlayerListener(PlayerListener l) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void setLoopCount(int count) {
	}

	public void deallocate() {
		started = false;
	}

	public void close() {
		started = false;
	}
}
