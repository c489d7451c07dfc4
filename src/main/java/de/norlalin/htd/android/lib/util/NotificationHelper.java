/*
 * Posts status-bar notifications titled with the app's label through one shared instance, which
 * holds the application context and a running notification id. Each showNotification call posts a
 * new notification. On Android O and later it first registers the channel it posts into.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Local status-bar notifications (e.g. new tickets).
 */
public final class NotificationHelper {

	private static final String CHANNEL_ID = "htd_tickets";

	/**
	 * The single instance is created on the first getInstance call and is kept statically after
	 * that.
	 */
	private static NotificationHelper instance;

	private final Context context;
	private int nextId = 1;

	private NotificationHelper(Context p_Context) {
		// Only the application context is kept, because the static instance outlives the caller's
		// context.
		context = p_Context.getApplicationContext();
	}

	public static synchronized NotificationHelper getInstance(Context p_Context) {
		if (instance == null) {
			instance = new NotificationHelper(p_Context);
		}
		return instance;
	}

	public void showNotification(String p_Text) {
		NotificationManager l_Nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (l_Nm == null) {
			return;
		}
		CharSequence l_Title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder l_Builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android accepts re-creating a channel that already exists, so registering it on
			// every call does not fail.
			l_Nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, l_Title, NotificationManager.IMPORTANCE_DEFAULT));
			l_Builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			l_Builder = new Notification.Builder(context);
		}
		// An app without its own icon (0) falls back to a platform icon, because a notification
		// needs a small icon.
		int l_Icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
				: android.R.drawable.stat_notify_more;
		l_Builder.setSmallIcon(l_Icon).setContentTitle(l_Title).setContentText(p_Text).setAutoCancel(true);
		Intent l_Launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (l_Launch != null) {
			// Tapping opens the app's launch activity; FLAG_IMMUTABLE keeps the wrapped intent
			// from being changed by the receiver.
			l_Builder.setContentIntent(PendingIntent.getActivity(context, 0, l_Launch, PendingIntent.FLAG_IMMUTABLE));
		}
		// The ids count 1, 2, 3 and so on, so a new notification never replaces an earlier one
		// from this instance.
		l_Nm.notify(nextId++, l_Builder.build());
	}
}
