/*
 * Parses a region's style file into a colour map and paints views from it. load reads the file of
 * the active KVP, keeps the valid lines, skips bad colours, and then swaps in the whole map at
 * once. The apply methods look keys up through color, where a caller's main colour fills in for
 * missing mainColor and headerBackground entries. The apply methods only take effect after load
 * has run.
 */
package de.norlalin.htd.android.lib.config;

import java.util.HashMap;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.Logger;

/**
 * Styling of the active KVP from its downloaded style info (RegionDatabase file type "style").
 * The style info is text, one "key=value" per line, colours as "#RRGGBB" or "#AARRGGBB":
 * mainColor, headerBackground, headerTextColor, background, menuBackground. Keys that are missing
 * leave the views as they are; with no style stored every method does nothing. Never throws.
 */
public final class ConfigLoader {

	private static final String TAG = "ConfigLoader";

	/**
	 * Replaced as a whole rather than edited, so a lookup under the lock sees either the old style
	 * or the new one.
	 */
	private static HashMap<String, Integer> colors = new HashMap<String, Integer>();
	/**
	 * Set by setMainColor and kept across load and release.
	 */
	private static Integer mainColor = null;

	private ConfigLoader() {
	}

	/** Loads the style of the active KVP. */
	public static synchronized void load(Context context) {
		HashMap<String, Integer> c = new HashMap<String, Integer>();
		try {
			byte[] data = RegionDatabase.getInstance(context).getFile(ActiveKvpHolder.current(), "style");
			if (data != null) {
				for (String line : new String(data, "UTF-8").split("\n")) {
					int eq = line.indexOf('=');
					// eq > 0 skips lines without '=' and lines that start with it; for
					// "background=#FF0000" the key is "background".
					if (eq > 0) {
						try {
							c.put(line.substring(0, eq).trim(), Color.parseColor(line.substring(eq + 1).trim()));
						} catch (IllegalArgumentException e) {
							Logger.warn(TAG, "bad colour: " + line);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "style not loaded", e);
		}
		// After a read failure the map built so far, possibly empty, still replaces the old one.
		colors = c;
	}

	/** Loads again (after an update). */
	public static void refresh(Context context) {
		load(context);
	}

	/** Drops the loaded style. */
	public static synchronized void release() {
		colors = new HashMap<String, Integer>();
	}

	/** A main colour given by the caller (connector); it wins over the stored one. */
	public static synchronized void setMainColor(int color) {
		mainColor = color;
	}

	private static synchronized Integer color(String key) {
		Integer c = colors.get(key);
		// A colour from the style file wins over the caller's main colour, and the fallback
		// applies only to these two keys.
		if (c == null && mainColor != null && ("mainColor".equals(key) || "headerBackground".equals(key))) {
			c = mainColor;
		}
		return c;
	}

	/** Menu list background. */
	public static void applyTo(Context context, ListView list) {
		Integer c = color("menuBackground");
		if (c != null && list != null) {
			list.setBackgroundColor(c);
		}
	}

	public static void applyHeaderBackground(Context context, View view) {
		Integer c = color("headerBackground");
		if (c != null && view != null) {
			view.setBackgroundColor(c);
		}
	}

	public static void applyHeaderTextColor(Context context, View view) {
		Integer c = color("headerTextColor");
		if (c != null && view instanceof TextView) {
			((TextView) view).setTextColor(c);
		}
	}

	public static void styleBackground(Context context, View view) {
		Integer c = color("background");
		if (c != null && view != null) {
			view.setBackgroundColor(c);
		}
	}
}
