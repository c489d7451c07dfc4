package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.RegistrationStatus;
import de.norlalin.htd.android.lib.util.RequestHelper;

/**
 * Bridges the registration status check back to the payment fragment.
 */
class RegistrationStatusCallback implements ResultCallback {

    final PaymentTypeItemClickListener parentListener;

    RegistrationStatusCallback(PaymentTypeItemClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onResult(Object result) {
        // Assumes the result is a RegistrationStatus; any other type throws ClassCastException.
        onRegistrationStatus((RegistrationStatus)result);
    }

    public void onRegistrationStatus(RegistrationStatus status) {
        // addMode is true only for REGISTERED; the user completion check is requested in either
        // case.
        parentListener.fragment.addMode = status == RegistrationStatus.REGISTERED;
        RequestHelper.sendRequest(parentListener.fragment, parentListener.fragment.getContext(), "web.CheckUserCompletedProcess", null, null, null, null,
                                                           true, false, true, false);
    }
}
