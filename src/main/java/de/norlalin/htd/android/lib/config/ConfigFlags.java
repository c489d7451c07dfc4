/*
 * Reads the application's manifest meta-data once at construction and answers text and boolean
 * lookups from that snapshot.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Flags from the manifest's &lt;application&gt;&lt;meta-data&gt;. Never throws. */
public class ConfigFlags {

	private Bundle metaData;

	public ConfigFlags(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			metaData = info.metaData;
		} catch (Exception e) {
			// Any failure leaves metaData null, so every lookup returns "" and isEnabled returns
			// false.
			metaData = null;
		}
	}

	/** The value as text, "" when it is missing. */
	public String getValue(String name) {
		if (metaData == null || !metaData.containsKey(name)) {
			return "";
		}
		Object v = metaData.get(name);
		return v == null ? "" : String.valueOf(v);
	}

	/** true when the flag is true (boolean, or the text "true"). */
	public boolean isEnabled(String name) {
		// A boolean meta-data value becomes "true" or "false" through String.valueOf, so both
		// forms pass the same case-insensitive test.
		return "true".equalsIgnoreCase(getValue(name).trim());
	}
}
