/*
 * Loads a packed set of resource files into memory. load reads an index resource whose header
 * gives the index byte length and entry count, parses each entry's name and size from that index,
 * then reads each named resource fully into its own array. getData looks entries up by exact name,
 * and release drops the arrays.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;

class ResourceLoader{
	public int count;
	public String[] names;
	public int[] sizes;
	private byte[][] data;
	private byte[] buffer;
	private int position;
	

	public ResourceLoader() {
		
	}
	
	public void release() {
		for(int i = 0; i < count; i++) {
			data[i] = null;
		}
		
		data = null;
		sizes = null;
		names = null;
	}
	
	/**
	 * Parses decimal digits up to a carriage return (13) and then skips one more byte, so "42\r\n"
	 * yields 4*10+2 = 42.
	 */
	private int readIntFromStream(InputStream stream) throws Exception {
		int result = 0;
		int next;
		do {
			 next = stream.read();
			 if(next != 13) {
			 	result = result*10 + next - 48;
			 }
		} while(next != 13);
		stream.read(); // Linefeed
		return result;
	}
	
	/**
	 * Same parsing as readIntFromStream, but over the index buffer, advancing the shared position
	 * cursor that readLine also moves.
	 */
	private int readIntFromBuffer(byte[] buffer) throws Exception {
		int result = 0;
		byte next;
		do {
			next = buffer[position];
			if(next != 13) {
				result = result*10 + next - 48;
			}
			position++;
		} while(next != 13);
		position++; // Linefeed
		return result;
	}
	
	/**
	 * Turns each byte into one char until the carriage return and leaves position just past the
	 * following line feed.
	 */
	private String readLine(byte[] buffer) throws Exception {
		String result = "";
		byte next;
		do {
			next = buffer[position];
			if(next != 13) {
				result = result+(char)next;
				Runtime.getRuntime().gc();
			}
			position++;
		} while(next != 13);
		position++; // Linefeed
		return result;
	}
	
	public void load(String packageName,String resourcePath) {
		InputStream stream;
		InputStream stream2;
		int indexSize;
		int loadedSize;
		
		loadedSize=0;
		// position must start at zero because the index entries are parsed in order from the start
		// of buffer.
		position=0;
		
		// Any exception ends loading without a report; names, sizes and data filled before the
		// failure stay as they are.
		try {
			// Index-Datei einlesen
			stream = Connector.openInputStream("resource:r\\" + packageName);
			indexSize=readIntFromStream(stream);
			count=readIntFromStream(stream);
			// The two header lines are read off the stream first, so indexSize counts only the
			// entry bytes that follow them.
			buffer = new byte[indexSize];
			new DataInputStream(stream).readFully(buffer);
			stream.close();
			
			// Indexarrays erzeugen
			
			names = new String[count];
			sizes = new int[count];
			data = new byte[count][];
			// Indexparameter entnehmen
			
			for(int i = 0; i < count; i++) {
				names[i] = readLine(buffer);
				sizes[i] = readIntFromBuffer(buffer);
				// Every target array is sized from the index before any file is opened, so the
				// second loop reads exactly sizes[i] bytes into each.
				data[i] = new byte[sizes[i]];
				Runtime.getRuntime().gc();
			}
			
			// Einzeldateien in Puffer laden
			for(int i = 0; i < count; i++) {
				stream2 = Connector.openInputStream("resource:r\\" + names[i]);
				new DataInputStream(stream2).readFully(data[i],0,sizes[i]);
				loadedSize+=sizes[i];
				stream2.close();
				Runtime.getRuntime().gc();
			}
		}
		catch(Exception ex) { 
		}
	}
	
	/**
	 * Linear search by exact name; returns the loaded array itself, or null when no entry matches.
	 */
	public byte[] getData(String fileName) {
		for(int i = 0; i < count; i++) {
			if(fileName.equals(names[i])) {
				return data[i];
			}
		}
		return null;
	}
	
}
