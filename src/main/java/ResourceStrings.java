import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
* Helper class containing methods for loading strings.
*/
class ResourceStrings {
	public static int[] indexBuffer = new int[32];
	public static byte[] byteBuffer = new byte[32];
	public static int selectedIndex = 0;
	/**
	* Default locale to use instead of the current,
	* if no translation is given for the current.
	*/
	public static String defaultLocale = "en";
	/**
	* Version tag appended to one of the messages.
	*/
	public final static String versionSuffix = " 1.72";

	/**
	* String messages internally used by the application.
	*/
	public static String[] messages = {
			"", "", "", "", "", "", "", "", "", "", 
			"", "", "", "", "", "", "", "", "", "", 
			"", "", "", "", "", "", "", "", "", "", 
			"", "", "", "", "", "", "", "", "", "", 
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", 
			"", "", "", "", "", "", "", "", "", "", 
			"", "", "", "" };

	/**
	* The help texts to display.
	*/
	public static String[] helpTexts;

	/**
	* Helper method to open an InputStream to a resource.
	* If the correct locale is not found, the default locale will be used.
	* @param name the resource name for the currently activated locale
	* @param fallbackName the resource name for the default locale
	*/
	private static InputStream openResource(String name, String fallbackName) {
		InputStream is;
		// The locale-specific file is tried first; null comes back when neither file opens.
		try {
			is = Connector.openInputStream("resource:r\\" + name + ".txt");
		} catch (Exception e) {
			try {
				is = Connector.openInputStream("resource:r\\" + fallbackName + ".txt");
			} catch (Exception e2) {
				is = null;
			}
		}
		return is;
	}

	/**
	* Loads all help texts from resource files.
	* @param default_locale not used
	*/
	public static void loadHelpTexts(String default_locale) {
		InputStream is=null;
		try {
			is = openResource("h_" +
					System.getProperty("microedition.locale"),
					"h_" + defaultLocale);
			// helpTexts must already be allocated by initHelpTexts; a null array or stream throws
			// here and is swallowed, leaving the texts as they were.
			readStrings(is, helpTexts);
			// The first character of the file is not part of the first string.
			helpTexts[0] = helpTexts[0].substring(1);
			is.close();
		} catch (Exception e) {  }
	}

	public static void loadMessages(String default_locale) {
		InputStream is=null;
		try {
			is = openResource(System.getProperty("microedition.locale"),
					defaultLocale);
			readStrings(is, messages);
			messages[0] = messages[0].substring(1);
			is.close();
		} catch (Exception e) { /* don't DIE */ }
		// Appended even when loading failed, so message 13 always carries the version.
		messages[13] += versionSuffix;
	}

	/**
	* Read all "unicode" strings terminated by crlf (13, 10)
	* into the elements of the given array;
	* the data must be in little-endian UTF-16 format, otherwise decoding will be wrong
	*/
	private static void readStrings(InputStream is, String[] array) 
	throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = is.read(); b != -1; b = is.read())
			bytes.write(b);
		byte[] bb = bytes.toByteArray();
		// An odd byte count throws on the last pair.
		char[] cc = new char[bb.length >> 1];
		int index, offset = 0;
		// Low byte first: bytes 0x41, 0x00 give 'A'.
		for (index = 0; index < bb.length; index += 2)
			cc[index >> 1] = (char) (((bb[index + 1] & 0xff) << 8) + (bb[index] & 0xff));
		String s = new String(cc);
		Runtime.getRuntime().gc();
		int i, j = 0, k = 0;
		char[] crlf = {13, 10};
		String lf = new String(crlf);
		// The text must hold at least array.length lines ending in CRLF; otherwise substring
		// throws and only the earlier entries are filled.
		for (i = 0; i < array.length; i++) {
			while (s.substring(j, j + 2).compareTo(lf) != 0) j++;
			array[i] = s.substring(k, j);
			j += 2;
			k = j;
			Runtime.getRuntime().gc();
		}
	}

	public static void initHelpTexts() {
		helpTexts = new String[31];
		for (int i = 0; i < helpTexts.length; i++)
			helpTexts[i] = "";
	}
}
