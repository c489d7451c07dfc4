/*
 * Receives the registration status started by PaymentTypeItemClickListener. It switches the
 * fragment into add mode only for REGISTERED, then sends "web.CheckUserCompletedProcess" with the
 * fragment as the receiver of the reply.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.CustomerStatus;
import de.norlalin.htd.android.lib.util.RequestHelper;

class RegistrationStatusCallback implements ResultCallback {

    final PaymentTypeItemClickListener parentListener;

    RegistrationStatusCallback(PaymentTypeItemClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onResult(Object result) {
        // Assumes the result is a CustomerStatus; any other type throws ClassCastException.
        onRegistrationStatus((CustomerStatus)result);
    }

    public void onRegistrationStatus(CustomerStatus status) {
        // Every status other than REGISTERED, null included, sets addMode to false.
        parentListener.fragment.addMode = status == CustomerStatus.REGISTERED;
        RequestHelper.sendRequest(parentListener.fragment, parentListener.fragment.getContext(), "web.CheckUserCompletedProcess", null, null, null, null,
                                                           true, false, true, false);
    }
}
