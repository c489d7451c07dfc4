package de.norlalin.htd.android.lib.external;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * Start function 70 without a screen; hands the connector back with activity.finishWithConnector.
 */
public class ExternalFunction {

	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;

	public ExternalFunction(HTDHiddenActivity p_Activity, ExternalConnector p_Connector) {
		activity = p_Activity;
		connector = p_Connector;
	}

	public void start() {
		throw new UnsupportedOperationException("not yet: J24");
	}
}
