/*
 * Holds the server base address for the whole process and derives the shop and other page
 * addresses from its directory part.
 */
package de.norlalin.htd.android.lib.api;

/**
 * Server addresses of the ticket shop. The base URL comes from the starting intent (extra "url");
 * without it the built-in default (the production system) is used.
 */
public final class ApiConfig {

	/** the built-in server address; any other base URL is a test system */
	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/htd/register.flow";

	private static String baseUrl = DEFAULT_BASE_URL;

	private ApiConfig() {
	}

	/**
	 * @param p_Url null or "" keeps the current address
	 */
	public static void setBaseUrl(String p_Url) {
		// Blank input is ignored, so a missing extra cannot erase an address set earlier;
		// surrounding spaces are stripped.
		if (p_Url != null && p_Url.trim().length() > 0) {
			baseUrl = p_Url.trim();
		}
	}

	/**
	 * @return the address the processes are posted to
	 */
	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return the directory of the base URL, ending in '/'
	 */
	public static String getBaseDirectory() {
		int l_Slash = baseUrl.lastIndexOf('/');
		// The last slash counts only if it lies past the "//" after the scheme; an address with no
		// path gets "/" appended instead of being cut back to the scheme.
		return l_Slash > baseUrl.indexOf("//") + 1 ? baseUrl.substring(0, l_Slash + 1) : baseUrl + "/";
	}

	public static String getShopUrl() {
		return getBaseDirectory() + "shop.html";
	}

	public static boolean isProductionSystem() {
		return DEFAULT_BASE_URL.equals(baseUrl);
	}
}
