package de.norlalin.htd.android.lib.client.credentials;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Credentials step before a purchase. The user's credentials (uid and PIN) are already in place
 * when a purchase is started, so the step asks the purchase to go ahead.
 */
public class DeviceCredentials {

	private final FragmentActivity activity;
	private final FragmentManager fragmentManager;
	private final CredentialsListener listener;

	public DeviceCredentials(FragmentActivity activity, FragmentManager fragmentManager, CredentialsListener listener) {
		this.activity = activity;
		this.fragmentManager = fragmentManager;
		this.listener = listener;
	}

	public void start() {
		listener.onPurchaseRequested();
	}
}
