package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the Siemens "resource:" connector: "resource:r\name" opens the
 * MIDlet's resource /r/name. The whole resource is read when it is opened.
 */
public class Connection implements ClosedConnection, InputConnection {
	private byte[] data;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String path = "/" + name.substring(name.indexOf(':') + 1).replace('\\', '/');
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(path);
		if (in == null) {
			throw new ConnectionNotFoundException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		data = out.toByteArray();
		return this;
	}

	public InputStream openInputStream() {
		return new ByteArrayInputStream(data);
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public void close() {
	}
}
