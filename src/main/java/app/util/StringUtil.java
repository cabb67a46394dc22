/*
 * Null-tolerant string emptiness checks, plus byte conversion using the platform default charset.
 */
package app.util;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() < 1;
	}

	public static boolean isBlank(String s) {
		// Whitespace-only input such as "  " trims to length zero, so it counts as blank.
		return s == null || s.trim().length() < 1;
	}

	public static byte[] bufferToBytes(StringBuffer s) {
		return s.toString().getBytes();
	}

	public static byte[] stringToBytes(String s) {
		return s.getBytes();
	}
}
