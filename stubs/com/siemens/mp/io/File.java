package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Stand-in for the Siemens phone's flash file system: the files live in a
 * folder of this machine, set by the system property siemens.files
 * (default phone/files). A handle keeps its own read/write position.
 */
public class File {
	private static final Hashtable handles = new Hashtable();
	private static int nextHandle = 1;

	private static java.io.File file(String name) {
		String path = System.getProperty("siemens.files");
		java.io.File dir = new java.io.File(path != null ? path : "phone/files");
		dir.mkdirs();
		return new java.io.File(dir, name);
	}

	/** @return 0 when the file exists, -1 when not */
	public static int exists(String name) throws IOException {
		return file(name).exists() ? 0 : -1;
	}

	public static int delete(String name) throws IOException {
		return file(name).delete() ? 0 : -1;
	}

	/** Opens the file, creating it when missing; the position starts at 0. */
	public synchronized int open(String name) throws IOException {
		int handle = nextHandle++;
		handles.put(new Integer(handle), new RandomAccessFile(file(name), "rw"));
		return handle;
	}

	public int read(int handle, byte[] buf, int off, int len) throws IOException {
		return get(handle).read(buf, off, len);
	}

	public int write(int handle, byte[] buf, int off, int len) throws IOException {
		get(handle).write(buf, off, len);
		return len;
	}

	public void close(int handle) throws IOException {
		get(handle).close();
		handles.remove(new Integer(handle));
	}

	private static RandomAccessFile get(int handle) throws IOException {
		RandomAccessFile f = (RandomAccessFile) handles.get(new Integer(handle));
		if (f == null) {
			throw new IOException("bad file handle " + handle);
		}
		return f;
	}
}
