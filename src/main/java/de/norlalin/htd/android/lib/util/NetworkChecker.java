/*
 * Answers whether the device has a connected active network through the system
 * ConnectivityManager, and leans towards true whenever the answer cannot be obtained.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network connection is there.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * @return true when the active network is connected (also when it cannot be asked)
	 */
	public static boolean isNetworkAvailable(Context p_Context) {
		try {
			ConnectivityManager l_Cm = (ConnectivityManager) p_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing connectivity service counts as connected, so callers go on and send rather
			// than stop.
			if (l_Cm == null) {
				return true;
			}
			NetworkInfo l_Info = l_Cm.getActiveNetworkInfo();
			// With no active network the info is null, and that counts as not connected.
			return l_Info != null && l_Info.isConnected();
		} catch (RuntimeException e) {
			Logger.warn("NetworkChecker", e.toString());
			return true;
		}
	}
}
