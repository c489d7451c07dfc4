/*
 * Holds the active KVP and the tariff package id as mutable statics shared by all callers, with a
 * fallback to the stored preference.
 */
package de.norlalin.htd.android.lib.util;

/** The active KVP (region / organisation id) and the package id of the running update. */
public final class ActiveKvpHolder {

	/** The active KVP. */
	public static int kvpId = -1;

	/** Price/package association id of the tariff download (0 = none). */
	public static int pvId = 0;

	private ActiveKvpHolder() {
	}

	/** kvpId, or the stored ACTIVE_KVP while kvpId is not set yet (-1 if neither). */
	public static int current() {
		if (kvpId != -1) {
			return kvpId;
		}
		// Any failure while reading the preferences, for example when they are not available yet,
		// yields -1 instead of an exception.
		try {
			return PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1);
		} catch (Exception e) {
			return -1;
		}
	}
}
