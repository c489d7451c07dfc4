/*
 * Reads a boolean flag from the application's manifest meta-data; a missing bundle, a missing key
 * or any failed lookup counts as false.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Whether the app runs in the IPSI variant (manifest meta-data boolean "ipsi", default false).
 */
public final class IpsiConfig {

	private IpsiConfig() {
	}

	public static boolean isEnabled(Context p_Context) {
		try {
			// Without GET_META_DATA the metaData bundle of the returned ApplicationInfo is not
			// filled.
			ApplicationInfo l_Info = p_Context.getPackageManager().getApplicationInfo(p_Context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle l_Meta = l_Info.metaData;
			return l_Meta != null && l_Meta.getBoolean("ipsi", false);
		} catch (Exception e) {
			return false;
		}
	}
}
