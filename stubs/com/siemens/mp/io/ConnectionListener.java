package com.siemens.mp.io;

/** Stand-in for the Siemens SMS listener: called with each message that arrives. */
public interface ConnectionListener {
	void receiveData(byte[] data);
}
