/*
 * Normalises a phone number string by stripping separators and then rewriting its international
 * prefix.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Brings a phone number into the form the app stores: separators (spaces, "-", "/", ".", brackets)
 * removed, German country prefix (+49, 0049) replaced by the leading 0, any other "00" prefix
 * written as "+".
 */
public final class PhoneNumberFormatter {

	private PhoneNumberFormatter() {
	}

	/**
	 * @return null for null
	 */
	public static String format(String number) {
		if (number == null) {
			return null;
		}
		// Separators go first so that the prefixes can be recognised; "+49 (171) 123-45" becomes
		// "+4917112345" here and "017112345" below.
		String s = number.replaceAll("[\\s\\-/.()]", "");
		if (s.startsWith("+49")) {
			s = "0" + s.substring(3);
		} else if (s.startsWith("0049")) {
			s = "0" + s.substring(4);
		} else if (s.startsWith("00")) {
			s = "+" + s.substring(2);
		}
		return s;
	}
}
