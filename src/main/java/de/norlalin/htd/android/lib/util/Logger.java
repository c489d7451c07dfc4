/*
 * Static wrapper over android.util.Log that substitutes "HTD" for a null tag and the text "null"
 * for a null message before each call, so callers can pass unchecked values.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

/**
 * Static logging front end of the library (android.util.Log). A null tag is replaced.
 */
public final class Logger {

	private static final String DEFAULT_TAG = "HTD";

	private Logger() {
	}

	private static String tag(String p_Tag) {
		return p_Tag == null ? DEFAULT_TAG : p_Tag;
	}

	private static String msg(String p_Msg) {
		return p_Msg == null ? "null" : p_Msg;
	}

	public static void verbose(String p_Tag, String p_Msg) {
		Log.v(tag(p_Tag), msg(p_Msg));
	}

	public static void debug(String p_Tag, String p_Msg) {
		Log.d(tag(p_Tag), msg(p_Msg));
	}

	public static void info(String p_Tag, String p_Msg) {
		Log.i(tag(p_Tag), msg(p_Msg));
	}

	public static void warn(String p_Tag, String p_Msg) {
		Log.w(tag(p_Tag), msg(p_Msg));
	}

	public static void error(String p_Tag, String p_Msg) {
		Log.e(tag(p_Tag), msg(p_Msg));
	}

	public static void error(String p_Tag, String p_Msg, Throwable p_Error) {
		// The throwable is passed on, so Log records its stack trace with the message.
		Log.e(tag(p_Tag), msg(p_Msg), p_Error);
	}
}
