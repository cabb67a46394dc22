/*
 * Turns byte counts, second counts and resolution text into short labels.
 */
package app.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sizes, durations and video resolutions as the user reads them (French units: o, Ko, Mo, Go, To).
 */
public class SizeFormat {

	private static final String[] UNITS = { "o", "Ko", "Mo", "Go", "To" };
	private static final Pattern SIZE = Pattern.compile("(\\d{2,5})[xX×](\\d{2,5})");
	private static final Pattern HEIGHT = Pattern.compile("(?<![0-9])(\\d{3,4})[pP](?![a-zA-Z])");

	public static String format(double bytes) {
		if (bytes < 1024)
			return (long) Math.max(bytes, 0) + " o";
		int unit = 0;
		// Stops at To, so sizes past 1024 To show as a large To figure.
		while (bytes >= 1024 && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		// Locale.FRANCE writes a decimal comma: 1536 gives "1,5 Ko" and 1048576 gives "1,0 Mo".
		return String.format(Locale.FRANCE, "%.1f %s", bytes, UNITS[unit]);
	}

	/** The time left at this speed (bytes per second), or null when it cannot be told. */
	public static String formatEta(long bytesLeft, float speed) {
		if (bytesLeft < 0 || speed <= 0)
			return null;
		// Rounded up and capped at Integer.MAX_VALUE: 1000 bytes at 300 per second gives 4 s,
		// shown as "0:04".
		return formatDuration((int) Math.min(Integer.MAX_VALUE, (long) Math.ceil(bytesLeft / (double) speed)));
	}

	/** 75 gives "1:15", 3725 gives "1:02:05". */
	public static String formatDuration(int seconds) {
		int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
	}

	/** A resolution label ("1080p") read from "WxH", "720p", a URL or an id; the text itself when none. */
	public static String describe(String text) {
		return describe(text, text);
	}

	/** A resolution label ("1080p") read from "WxH", "720p", a URL or an id; def when none. */
	public static String describe(String text, String def) {
		if (text == null)
			return def;
		Matcher m = SIZE.matcher(text);
		// Width by height wins, and the height is used: "1920x1080" gives "1080p".
		if (m.find())
			return Integer.parseInt(m.group(2)) + "p";
		m = HEIGHT.matcher(text);
		// Needs 3 or 4 digits not preceded by a digit and not followed by a letter:
		// "clip_720p.mp4" gives "720p", while "720px" does not match.
		if (m.find())
			return Integer.parseInt(m.group(1)) + "p";
		return def;
	}
}
