/*
 * On each timer run it moves to the UI thread. There it creates a TarifUpdateManager for a
 * background tariff version check, with the activity as listener, and then starts the activity's
 * own update check.
 */
package de.norlalin.htd.android.lib;

import java.util.TimerTask;

import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateEvent;

/**
 * Timer fuer TarifRefresh: runs the tariff version check (FROM_BACKGROUND) and the background update on the UI thread.
 */
class RefreshTimerTask extends TimerTask {

	final HTDActivity activity;

	RefreshTimerTask(HTDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// TimerTask.run executes on the timer's thread, so the work is posted to the UI thread,
		// where views and dialogs may be touched.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// the tariff refresh of onResume, without progress dialog, then tickets and news
				TarifUpdateManager l_Tm = new TarifUpdateManager(activity,
						activity.getWindowManager().getDefaultDisplay(), null, false, false);
				l_Tm.setEvent(UpdateEvent.FROM_BACKGROUND);
				l_Tm.addListener(activity);
				l_Tm.checkTarifVersion();
				activity.checkForUpdates();
			}
		});
	}
}
