/*
 * Static helpers that test strings for emptiness while accepting null, split dotted version
 * strings into their parts, and escape text for use inside XML.
 */
package de.norlalin.htd.android.lib.util;

/** Small static string helpers. */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		// null and a zero-length string both count as empty; a string of spaces does not.
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		// Gives the same result as isEmpty for every input.
		return isEmpty(s);
	}

	/** Splits a version "a.b.c" into its parts; null gives no parts. */
	public static String[] splitVersion(String version) {
		if (version == null) {
			return new String[0];
		}
		// The dot is escaped because split takes a regex, and split drops trailing empty parts, so
		// "1.2." gives the two parts "1" and "2".
		return version.split("\\.");
	}

	/** Escapes the five XML special characters. */
	public static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		// The extra 16 characters of capacity give room for a few entities before the builder has
		// to grow; for example "a<b" becomes "a&lt;b".
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
