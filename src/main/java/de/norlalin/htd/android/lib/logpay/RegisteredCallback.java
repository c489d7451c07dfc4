/*
 * Handles the backend answer of checkRegistered. It reads the customer status that the response
 * left in ErrorStore and reports it to the caller's callback. A REGISTERED status is remembered in
 * preferences, so later checks skip the backend.
 */
package de.norlalin.htd.android.lib.logpay;

import android.content.SharedPreferences;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.util.CustomerStatus;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;

class RegisteredCallback implements DialogResultListener {

    final LogpayFeatureCache owner;
    final SharedPreferences prefs;
    final ResultCallback callback;

    RegisteredCallback(LogpayFeatureCache owner, SharedPreferences prefs, ResultCallback callback) {
        this.owner = owner;
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public void onDataAvailable(String strResponse) {
        // check if an error occured
        if (!TextUtils.isEmpty(ErrorStore.getErrorMessage())
                || ErrorStore.getCustomerStatus()
                == CustomerStatus.UNKNOWN)
            return;

        // Only REGISTERED is persisted, with apply() writing in the background. Other statuses are
        // still reported, but the next checkRegistered asks the backend again.
        if (ErrorStore.getCustomerStatus() == CustomerStatus.REGISTERED)
            this.prefs.edit().putBoolean("LOGPAY_REGISTERED", true).apply();

        this.callback.onResult(ErrorStore.getCustomerStatus());
    }
}
