/*
 * Fills the inherited NetworkInfo fields from the Build constants and, when an activity supplies a
 * TelephonyManager, from the operator data it reports.
 */
package de.norlalin.htd.android.lib.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * {@link NetworkInfo} read from this device.
 */
public class DeviceNetworkInfo extends NetworkInfo {

	private static final long serialVersionUID = 1L;

	public DeviceNetworkInfo(Activity activity, Resources resources) {
		// A maker "M" and model "X" give "M X"; a null part becomes "" so toXml never sees null.
		deviceModel = nonNull(Build.MANUFACTURER) + " " + nonNull(Build.MODEL);
		osVersion = nonNull(Build.VERSION.RELEASE);
		TelephonyManager tm = activity == null ? null
				: (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Without an activity or telephony service the operator fields keep their "" defaults from
		// NetworkInfo.
		if (tm != null) {
			networkOperator = nonNull(tm.getNetworkOperator());
			networkOperatorName = nonNull(tm.getNetworkOperatorName());
			simOperator = nonNull(tm.getSimOperator());
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
