/*
 * Result callback that ignores the delivered object and only sends the activity back to the
 * account menu item, so that screen is built again with the fetched data.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

/**
 * After the region type was fetched for the account button: opens the account screen again, which
 * now knows whether the region uses the payment provider.
 */
class LogpayCallback implements ResultCallback {

	/**
	 * Kept so the callback can route this activity when the result arrives.
	 */
	final HTDActivity activity;

	LogpayCallback(HTDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object o) {
		activity.switchToMenuItem(R.id.btn_Konto);
	}
}
