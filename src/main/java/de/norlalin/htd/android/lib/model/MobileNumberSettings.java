/*
 * Reads and writes a single string preference in the store from PreferenceStore; each write is
 * committed synchronously before setNumber returns.
 */
package de.norlalin.htd.android.lib.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * The user's own mobile number as set in the app settings (preference OWN_MOBILE_NUMBER). It is
 * preferred over the number read from the SIM.
 */
public class MobileNumberSettings {

	/**
	 * Package-visible so other code in this package can use the same key.
	 */
	static final String KEY = "OWN_MOBILE_NUMBER";

	private final SharedPreferences prefs;

	public MobileNumberSettings(Activity activity, Resources resources) {
		prefs = PreferenceStore.getPreferences();
	}

	public boolean hasNumber() {
		// Any stored non-empty string counts, without checking its format.
		return !StringUtils.isEmpty(getNumber());
	}

	/** The number, "" when none is set. */
	public String getNumber() {
		return prefs.getString(KEY, "");
	}

	/** Sets the number; an empty or null one removes it. */
	public void setNumber(String number) {
		// Removing the key instead of storing "" lets getNumber fall back to its default, which is
		// also "".
		if (StringUtils.isEmpty(number)) {
			prefs.edit().remove(KEY).commit();
		} else {
			prefs.edit().putString(KEY, number).commit();
		}
	}
}
