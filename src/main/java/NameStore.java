/*
 * Keeps a high score and eleven 12-character name slots in static state, and stores them as one
 * record in an RMS record store. The last slot holds the current name and the other ten hold a
 * list of names. initialize must run first: it blanks every slot and then calls loadRecords, which
 * overwrites them from record 1 when the store has records. saveRecords encodes the same state
 * into a byte array and either replaces record 1 or adds a record. Names are padded to 12
 * characters so that comparisons and the fixed byte layout line up.
 */
import javax.microedition.rms.RecordStore;

/**
 * NameStore reads and writes the stored names and the high score to the rms.
 */

class NameStore {
  public static int highScore;
  private static String[] names;
  /**
   * The last index is the current name, and indices 0 to slotCount-2 hold the name list.
   */
  private final static int slotCount = 11;

  public static void initialize() {
    highScore = 0;
    names = new String[slotCount];
    for (int i = 0; i < slotCount; i++)
      names[i] = new String("            ");
    loadRecords();
  }

  public static String getCurrentName() {
    return names[slotCount - 1].trim();
  }

  public static void setCurrentName(String s) {
    names[slotCount - 1] = padTo12(s);
  }

  private static void clearCurrentName() {
    names[slotCount - 1] = "            ";
  }

  /**
   * Only pads. A longer string is returned unchanged, and saveRecords writes only its first 12
   * characters.
   */
  private static String padTo12(String s) {
    while (s.length() < 12)
      s += " ";
    return s;
  }

  public static boolean containsName(String s) {
    s = padTo12(s);
    int i;
    // Stops before the last slot, so the current name is never matched.
    for (i = 0; i < slotCount - 1; i++)
      if (s.compareTo(names[i]) == 0)
        return true;
    return false;
  }

  public static void addName (String name) {
		name = padTo12 (name);
		if (containsName (name)) return;
		int i = 0;
		// A slot counts as free when it equals twelve spaces, which is the value that initialize
		// and a loaded zero-filled slot both give.
		while (i < slotCount - 1 && names[i].compareTo ("            ") != 0)
			i += 1;// Find first free slot for legal name.
		if (i == slotCount -1) return; // all 10 slots are taken
		names[i] = name;
  }

//The following two methods do the RMS access.

  public static boolean loadRecords() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("Copyright Sam Rivers 2002", true);
    } catch (Exception e) {
      return false;
    }
    int n;
    try {
      n = rs.getNumRecords();
    } catch (Exception e) {
      return false;
    }
    if (n != 0) {
		  // Layout is 10 score bytes, 1 check byte, then 11 slots of 12 characters at 2 bytes
		  // each, for 275 bytes in all.
		  byte[] data = new byte[11 + 2 * slotCount * 12];
		  try {
		  	rs.getRecord(1, data, 0);
		  } catch (Exception e) {
		  	return false;
		  }
      // Each byte holds one decimal digit times a fixed per-position factor, and dividing undoes
      // it. For example, score 1234 is saved as 7, 4, 24, 12 in data[6..9], which gives 1000 + 200
      // + 30 + 4.
      int i1 = (data[0] / 7) * 1000000000;
      int i2 = (data[1] / 10) * 100000000;
      int i3 = (data[2] / 9) * 10000000;
      int i4 = (data[3] / 7) * 1000000;
      int i5 = (data[4] / 3) * 100000;
      int i6 = (data[5] / 5) * 10000;
      int i7 = (data[6] / 7) * 1000;
      int i8 = (data[7] / 2) * 100;
      int i9 = (data[8] / 8) * 10;
      int i10 = (data[9] / 3);
      // The check byte must equal the byte-wrapped sum of the ten digit bytes. A mismatch resets
      // the score to zero instead of failing the load.
      if ((byte) (data[0] + data[1] + data[2] + data[3] + data[4] + 
                  data[5] + data[6] + data[7] + data[8] + data[9]) != data[10])
        highScore = 0;
      else
        highScore = i1 + i2 + i3 + i4 + i5 + i6 + i7 + i8 + i9 + i10;
      try {
				int index = 11;
				for (int i = 0; i < slotCount; i += 1) {
					StringBuffer sb = new StringBuffer ("            ");
					for (int j = 0; j < 12; j += 1) {
						// Characters are stored low byte first, and an all-zero pair becomes a
						// space so that empty slots match the blank name.
						if (data[index] != 0 || data[index + 1] != 0)
							sb.setCharAt (j, (char) ((data[index] & 0xff) | ((data[index + 1] & 0xff) << 8)));
						else
							sb.setCharAt (j, ' ');
						index += 2;
					}
					names[i] = sb.toString();
				}
				System.gc();
      } catch (Exception e) {
      }
    }
    try {
      rs.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public static boolean saveRecords() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("Copyright Sam Rivers 2002", true);
    } catch (Exception e) {
      return false;
    }
    byte[] data = new byte[11 + 2 * slotCount * 12];
    // fill byte array with the high score and names...
    int i = highScore;
    data[0] = (byte) ((i / 1000000000) * 7);
    i = i % 1000000000;
    data[1] = (byte) ((i / 100000000) * 10);
    i = i % 100000000;
    data[2] = (byte) ((i / 10000000) * 9);
    i = i % 10000000;
    data[3] = (byte) ((i / 1000000) * 7);
    i = i % 1000000;
    data[4] = (byte) ((i / 100000) * 3);
    i = i % 100000;
    data[5] = (byte) ((i / 10000) * 5);
    i = i % 10000;
    data[6] = (byte) ((i / 1000) * 7);
    i = i % 1000;
    data[7] = (byte) ((i / 100) * 2);
    i = i % 100;
    data[8] = (byte) ((i / 10) * 8);
    i = i % 10;
    data[9] = (byte) (i * 3);
    // Casting to byte wraps the sum in the same way loadRecords does when it checks it.
    data[10] = (byte) (data[0] + data[1] + data[2] + data[3] +
    										data[4] + data[5] + data[6] + data[7] +
    										data[8] + data[9]);
    int index = 11;
    for (i = 0; i < slotCount; i += 1)	{
    	for (int j = 0; j < 12; j += 1) {
    		char s = names[i].charAt (j);
    		byte b1 = (byte) (s >> 8);
    		data[index++] = (byte) (s & 0xff);
    		data[index++] = b1;
    	}
    } // filled byte array with things to be saved to RMS...
    try {
			 i = rs.getNumRecords();
    } catch (Exception e) {
      return false;
    }
    // With exactly one record, record 1 is overwritten. Otherwise a new record is added, so an
    // empty store gets its first record.
    if (i == 1)
      try {
        rs.setRecord(1, data, 0, data.length);
    	} catch (Exception e) {
        return false;
      }
    else
    	try {
        rs.addRecord(data, 0, data.length);
      } catch (Exception e) {
        return false;
      }
    try {
      rs.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
