/*
 * Result callback that ignores the delivered object and switches the activity to menu item 880
 * again, so that item is handled with the newly fetched data.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

/**
 * After the region type was fetched for registration: starts the registration (880) again, which
 * now opens the own form or the shop page.
 */
class ShopLogpayCallback implements ResultCallback {

	final HTDActivity activity;

	ShopLogpayCallback(HTDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object o) {
		activity.switchToMenuItem(880);
	}
}
