/*
 * Wraps SyncTask so that its outcome goes back to the calling app instead of to a screen.
 */
package de.norlalin.htd.android.lib.external;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.task.SyncTask;

/**
 * Start function 50 (synchronisation) without a screen: runs SyncTask and hands the connector
 * with the result back to the calling app.
 */
public class SyncExternalTask {

	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;

	public SyncExternalTask(HTDHiddenActivity p_Activity, ExternalConnector p_Connector) {
		activity = p_Activity;
		connector = p_Connector;
	}

	public void start() {
		new SyncTask(activity, connector) {
			@Override
			protected void onPostExecute(ExternalConnector p_Result) {
				// Favourites and result are copied from the task's connector onto the held one
				// before finishWithConnector, so the returned connector carries both.
				connector.setFavoriten(p_Result.getFavoriten());
				connector.setResult(p_Result.getResult());
				activity.finishWithConnector(connector);
			}
		}.execute();
	}
}
