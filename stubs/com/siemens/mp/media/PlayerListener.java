package com.siemens.mp.media;

/** Stand-in for the Siemens player listener. */
public interface PlayerListener {
	void playerUpdate(Player player, String event, Object eventData);
}
