/*
 * Orders string maps by their entries: sort copies the entry set into a list, sorts the list with
 * the given comparator and rebuilds a LinkedHashMap, whose iteration then keeps that order. The
 * source map is not changed.
 */
package de.norlalin.htd.android.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Map helpers. */
public final class MapUtils {

	/** Ascending by value (the label), case-insensitive; ties by key. */
	public static final Comparator<Map.Entry<String, String>> DEFAULT_ORDER = new Comparator<Map.Entry<String, String>>() {
		@Override
		public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
			// Null values compare as "", so they sort first.
			String va = a.getValue() == null ? "" : a.getValue();
			String vb = b.getValue() == null ? "" : b.getValue();
			int c = va.compareToIgnoreCase(vb);
			// String.valueOf turns a null key into "null"; for example, values "bus" and "Bus"
			// tie, and keys "2" and "10" then put "10" first, because the keys are compared as
			// text.
			return c != 0 ? c : String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
		}
	};

	private MapUtils() {
	}

	/** Returns a LinkedHashMap with the entries of src in the given order. */
	public static Map<String, String> sort(Map<String, String> src, Comparator<Map.Entry<String, String>> order) {
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(src.entrySet());
		Collections.sort(entries, order);
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : entries) {
			// Keys from one map are unique, so no put here overwrites another entry.
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}
}
