/*
 * Process-wide holder of the tariff terms address; a null setting is stored as an empty string, so
 * the getter never returns null.
 */
package de.norlalin.htd.android.lib.api;

/**
 * Holds the tariff terms URL of the subscription (from the fetched subscription texts).
 */
public final class ApiHelper {

	private static String tariffUrl = "";

	private ApiHelper() {
	}

	public static String getTariffUrl() {
		return tariffUrl;
	}

	public static void setTariffUrl(String p_Url) {
		tariffUrl = p_Url == null ? "" : p_Url;
	}
}
