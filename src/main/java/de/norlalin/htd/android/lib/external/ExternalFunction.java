/*
 * start hands the connector's trip request to a RequestTask that has this object as its listener,
 * and the task reports back through onDataAvailable. There the outcome depends only on whether
 * ErrorStore holds an error text. It is written into the connector, which then goes back to the
 * activity and ends the flow.
 */
package de.norlalin.htd.android.lib.external;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.RequestTask;

/**
 * Start function 70 without a screen: sends the calling app's trip (getAuskunftRequest) as a ride
 * request ("ext.FahrtantragProzess") and hands the connector back with the result (1 = accepted,
 * 2 = refused or no answer) through activity.finishWithConnector.
 */
public class ExternalFunction implements DialogResultListener {

	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;

	public ExternalFunction(HTDHiddenActivity p_Activity, ExternalConnector p_Connector) {
		activity = p_Activity;
		connector = p_Connector;
	}

	public void start() {
		new RequestTask(this, null, "ext.FahrtantragProzess").execute(connector.getAuskunftRequest(), "fahrtantrag", null);
	}

	@Override
	public void onDataAvailable(String p_ProcessName) {
		// The popped error text is judged only by its length: empty means RESULT_OK, and any
		// non-empty text, whatever it says, means RESULT_FAILED.
		connector.setResult(ErrorStore.popError().length() == 0 ? ExternalConnector.RESULT_OK : ExternalConnector.RESULT_FAILED);
		activity.finishWithConnector(connector);
	}
}
