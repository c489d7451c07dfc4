/*
 * Stores the application context in a static field and hands it on to ErrorStore, so code without
 * a context can reach it through getAppContext.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none at hand (runs on every activity start).
 */
public final class AppInitializer {

	private static Context appContext;

	private AppInitializer() {
	}

	public static void init(Application p_Application) {
		// A null application is ignored and the previous context stays; a repeated call simply
		// replaces it.
		if (p_Application != null) {
			appContext = p_Application.getApplicationContext();
			ErrorStore.setContext(appContext);
		}
	}

	/**
	 * @return the application context, null before the first init
	 */
	public static Context getAppContext() {
		return appContext;
	}
}
