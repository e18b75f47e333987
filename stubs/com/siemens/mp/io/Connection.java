package com.siemens.mp.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the Siemens SMS connection ("SMS:number:port"). The SMS network
 * is a folder of this machine, set by the system property siemens.sms (default
 * phone/sms): send stores each message as a file in the folder of its address
 * (number:port); a connection with a listener hands each message stored for its
 * own address to receiveData and removes it.
 */
public class Connection implements Runnable {
	private final String address;
	private ConnectionListener listener;

	public Connection(String url) {
		address = url.substring(url.indexOf(':') + 1);
	}

	private java.io.File folder() {
		String path = System.getProperty("siemens.sms");
		java.io.File dir = new java.io.File(path != null ? path : "phone/sms", address);
		dir.mkdirs();
		return dir;
	}

	public void send(byte[] data) throws IOException {
		java.io.File dir = folder();
		java.io.File f = new java.io.File(dir, System.currentTimeMillis() + ".sms");
		for (int i = 1; f.exists(); i++) {
			f = new java.io.File(dir, System.currentTimeMillis() + "-" + i + ".sms");
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	public void setListener(ConnectionListener l) {
		listener = l;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	/** Polls the address's folder while the game runs. */
	public void run() {
		while (true) {
			java.io.File dir = folder();
			String[] names = dir.list();
			java.util.Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				java.io.File f = new java.io.File(dir, names[i]);
				try {
					RandomAccessFile in = new RandomAccessFile(f, "r");
					byte[] data = new byte[(int) in.length()];
					in.readFully(data);
					in.close();
					f.delete();
					listener.receiveData(data);
				} catch (IOException e) {
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
