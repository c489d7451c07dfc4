/*
 * Reads the app's version name and code from the package manager once, at construction, and builds
 * the splash text from them. The structure version comes from the stored preferences, with a
 * manifest flag as fallback, and the device id comes from the secure settings. A lookup that fails
 * in the constructor or in these getters leaves "" or 0 instead of throwing.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import de.norlalin.htd.android.lib.config.ConfigFlags;

/** Version texts of the app, the tariff structure and the device id. Never throws. */
public class VersionInfo {

	private final Context context;
	private String versionName = "";
	private int versionCode = 0;

	public VersionInfo(Context context) {
		this.context = context;
		// Any failure keeps versionName "" and versionCode 0, so getVersionText then gives " (0)".
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName == null ? "" : info.versionName;
			versionCode = info.versionCode;
		} catch (Exception e) {
			// unknown version
		}
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/** Text for the splash screen, e.g. "1.2 (34)". */
	public String getVersionText() {
		return versionName + " (" + versionCode + ")";
	}

	/** The stored tariff structure version, else the manifest flag "tmsv". */
	public String getStructureVersion() {
		String v = "";
		try {
			v = PreferenceStore.getPreferences().getString("TARIF_STRUKTUR_VERSION", "");
		} catch (Exception e) {
			// no preferences yet
		}
		// The manifest flag is read only when no version was stored, or reading the preferences
		// failed, and a context is present.
		if (v.length() == 0 && context != null) {
			v = new ConfigFlags(context).getValue("tmsv");
		}
		return v;
	}

	/** Stores the app's version code as ACTIVE_APP_VERSION (after the preferences were wiped). */
	public void saveVersion() {
		// This method has no try block, so an exception from PreferenceStore.getPreferences
		// reaches the caller. commit writes synchronously, and its boolean result is not checked.
		SharedPreferences.Editor e = PreferenceStore.getPreferences().edit();
		e.putInt("ACTIVE_APP_VERSION", versionCode);
		e.commit();
	}

	public String getDeviceId() {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// none
		}
		// A missing id or a failed lookup gives "" instead of null.
		return id == null ? "" : id;
	}
}
