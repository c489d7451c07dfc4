/*
 * Wraps the support library's permission check so callers get a plain boolean, and a null context
 * counts as not granted.
 */
package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/** Runtime permission checks. */
public final class PermissionHelper {

	private PermissionHelper() {
	}

	public static boolean hasPermission(Context context, String permission) {
		return context != null
				&& ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
