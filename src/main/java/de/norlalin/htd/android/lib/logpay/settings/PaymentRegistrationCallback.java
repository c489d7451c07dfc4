/*
 * Turns the registration status from LogpayFeatureCache into the payment list of
 * PaymentMethodsFragment: registered users get a server fetch, mobile billing users get one
 * locally built entry, and any other status leaves the list empty.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.logpay.settings.model.Payment;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.CustomerStatus;

import java.util.ArrayList;

class PaymentRegistrationCallback implements ResultCallback {
    final PaymentMethodsFragment fragment;

    PaymentRegistrationCallback(PaymentMethodsFragment methodsFragment) {
        this.fragment = methodsFragment;
    }

    @Override
    public void onResult(Object registrationStatus) {
        // Any object other than a CustomerStatus throws on this cast. Null matches neither
        // branch.
        onRegistrationStatus((CustomerStatus)registrationStatus);
    }

    public void onRegistrationStatus(CustomerStatus status) {
        if (status == CustomerStatus.REGISTERED) {
            fragment.requestPaymentMethods();
        } else if (status == CustomerStatus.IS_MNO) {
            ArrayList<Payment> methods = new ArrayList<Payment>();

            SharedPreferences prefs = PreferenceStore.getPreferences();
            // The phone number stored under "REG_MOB" becomes the entry's id; when missing, the id
            // is an empty string.
            String phone = prefs.getString("REG_MOB", "");

            Payment phonePayment = new Payment();
            // Type "MNO" also makes PaymentMethodClickListener ignore taps on this row.
            phonePayment.setType("MNO");
            phonePayment.setId(phone);
            methods.add(phonePayment);

            fragment.showMethods(methods);
        }
    }
}
