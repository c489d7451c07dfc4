/*
 * Sends the push notification id to the server through one shared instance. The instance remembers
 * the last id sent in memory, so repeated calls with the same id make no further request while the
 * process lives.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;

/**
 * Registers the push notification id at the server ("generic.RegisterNotificationIdProzess").
 */
public final class PushRegistrar {

	private static PushRegistrar instance;

	private final Context context;
	private String registeredId = "";

	private PushRegistrar(Context p_Context) {
		context = p_Context.getApplicationContext();
	}

	public static synchronized PushRegistrar getInstance(Context p_Context) {
		if (instance == null) {
			instance = new PushRegistrar(p_Context);
		}
		return instance;
	}

	/**
	 * Sends the id once; an empty id (no push service) sends nothing.
	 */
	public void register(String p_Id) {
		if (p_Id == null || p_Id.length() == 0 || p_Id.equals(registeredId)) {
			return;
		}
		// The id is remembered before the request is sent, so a failed send is not repeated for
		// the same id in this process.
		registeredId = p_Id;
		// Sent with no listener, no progress dialog, no mode and no explicit credential or user
		// id, so the stored ones are used; it gets no retry.
		RequestHelper.sendRequest(null, context, "generic.RegisterNotificationIdProzess",
				PreferenceStore.buildTag("notificationId", p_Id, null, null), null, null, null, false, false, true, false);
	}
}
