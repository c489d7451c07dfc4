package de.norlalin.htd.android.lib;

import java.util.TimerTask;

/**
 * Timer fuer TarifRefresh: runs the background update check on the UI thread.
 */
class RefreshTimerTask extends TimerTask {

	final HTDActivity activity;

	RefreshTimerTask(HTDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.checkForUpdates();
			}
		});
	}
}
