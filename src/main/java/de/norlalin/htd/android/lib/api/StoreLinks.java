/*
 * Derives the regions app page from ApiConfig's current base directory.
 */
package de.norlalin.htd.android.lib.api;

/**
 * Store page of the app for the other regions.
 */
public final class StoreLinks {

	private StoreLinks() {
	}

	public static String getRegionsAppUrl() {
		return ApiConfig.getBaseDirectory() + "apps/regions.html";
	}
}
