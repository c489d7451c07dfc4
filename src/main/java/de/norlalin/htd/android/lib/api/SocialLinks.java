/*
 * Builds the share page addresses from ApiConfig's base directory on each call, so they follow a
 * changed base address.
 */
package de.norlalin.htd.android.lib.api;

/**
 * Share pages of the social links in the menu (below the server's base directory).
 */
public final class SocialLinks {

	private SocialLinks() {
	}

	public static String getFacebookUrl() {
		return ApiConfig.getBaseDirectory() + "share/facebook.html";
	}

	public static String getTwitterUrl() {
		return ApiConfig.getBaseDirectory() + "share/twitter.html";
	}
}
