/*
 * Static helpers that format and parse dates in fixed patterns with Locale.GERMANY. A new
 * SimpleDateFormat is built on every call, because that class is not thread-safe. Subclasses only
 * inherit these statics, which is why the constructor is protected.
 */
package de.norlalin.htd.android.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing. DateHelper and DateFormatter are the same utility under other
 * names (they extend this class).
 */
public class DateUtils {

	protected DateUtils() {
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.GERMANY).format(date);
	}

	/** dd.MM.yyyy HH:mm:ss */
	public static String formatDateTime(Calendar cal) {
		return format("dd.MM.yyyy HH:mm:ss", cal.getTime());
	}

	/** Date for server requests: yyyy-MM-dd. */
	public static String formatForRequest(long millis) {
		return format("yyyy-MM-dd", new Date(millis));
	}

	/** Date for server requests: yyyy-MM-dd, or yyyy-MM-dd'T'HH:mm:ss with time. */
	public static String formatForRequest(Calendar cal, boolean withTime) {
		return format(withTime ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", cal.getTime());
	}

	/** dd.MM.yyyy */
	public static String formatForDisplay(Calendar cal) {
		return formatDate(cal);
	}

	/** dd.MM.yyyy */
	public static String formatDate(Calendar cal) {
		return format("dd.MM.yyyy", cal.getTime());
	}

	/** Card validity: MM/yy */
	public static String formatCardValidity(Calendar cal) {
		return format("MM/yy", cal.getTime());
	}

	/** Alternative (month) date display: MM.yyyy */
	public static String formatDateAlternative(Calendar cal) {
		return format("MM.yyyy", cal.getTime());
	}

	/** Parses dd.MM.yyyy; null if the text is no such date. */
	public static Date parseDate(String text) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
			// Strict parsing rejects impossible dates, so "31.02.2024" returns null instead of
			// rolling over to March.
			f.setLenient(false);
			return f.parse(text);
		} catch (ParseException e) {
			return null;
		} catch (NullPointerException e) {
			// A null text makes parse throw NullPointerException, which is turned into null as
			// well.
			return null;
		}
	}

	/**
	 * Parses a server date: yyyy-MM-dd'T'HH:mm:ss, yyyy-MM-dd HH:mm:ss, yyyy-MM-dd,
	 * dd.MM.yyyy HH:mm or dd.MM.yyyy. Falls back to the current time if none fits.
	 */
	public static Calendar parse(String text) {
		Calendar cal = Calendar.getInstance();
		// The order matters: SimpleDateFormat.parse accepts a matching prefix, so a shorter
		// pattern placed first would drop the time. For example, "2024-05-01 10:00:00" fails the
		// first pattern at the missing 'T' and matches the second.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
				"dd.MM.yyyy HH:mm", "dd.MM.yyyy" };
		if (text != null) {
			for (String p : patterns) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(p, Locale.GERMANY);
					f.setLenient(false);
					cal.setTime(f.parse(text.trim()));
					return cal;
				} catch (ParseException e) {
					// next pattern
				}
			}
		}
		// Null or unparseable text returns the current time, which the caller cannot tell apart
		// from a parsed date.
		return cal;
	}
}
