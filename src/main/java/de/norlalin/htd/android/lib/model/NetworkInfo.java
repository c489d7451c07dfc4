/*
 * Holds device and network text values and writes them as one flat XML fragment; the fields start
 * as "" and are protected so a subclass can fill them.
 */
package de.norlalin.htd.android.lib.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Device and mobile network data that goes in front of the purchase request ("scp" part): device
 * model, Android version, network operator (name and MCC+MNC) and SIM operator.
 */
public class NetworkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String deviceModel = "";
	protected String osVersion = "";
	protected String networkOperator = "";
	protected String networkOperatorName = "";
	protected String simOperator = "";

	public NetworkInfo() {
	}

	public String toXml() {
		// Each value is escaped with TextUtils.htmlEncode, so characters such as & or < in an
		// operator name cannot break the fragment; for example "A&B" is written as "A&amp;B".
		return "<scp><device>" + TextUtils.htmlEncode(deviceModel) + "</device><os>" + TextUtils.htmlEncode(osVersion)
				+ "</os><netOperator>" + TextUtils.htmlEncode(networkOperator) + "</netOperator><netOperatorName>"
				+ TextUtils.htmlEncode(networkOperatorName) + "</netOperatorName><simOperator>"
				+ TextUtils.htmlEncode(simOperator) + "</simOperator></scp>";
	}
}
