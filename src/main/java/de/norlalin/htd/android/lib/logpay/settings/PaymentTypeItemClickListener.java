/*
 * Turns the tapped payment-type label into a payment-method code on ChoosePaymentFragment. It then
 * asks LogpayFeatureCache for the registration status, and RegistrationStatusCallback carries the
 * flow on from there.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;

class PaymentTypeItemClickListener implements AdapterView.OnItemClickListener{

    final ChoosePaymentFragment fragment;

    PaymentTypeItemClickListener(ChoosePaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long l) {
        // Labels are compared with localized resource strings, so the list entries must equal
        // those strings exactly.
        String selected = (String) adapterView.getItemAtPosition(position);
        if (selected.equals(fragment.getString(R.string.lbl_bez_lev))) {
            fragment.paymentMethod = "POSTDD";
        } else if (selected.equals(fragment.getString(R.string.lbl_bez_prepaid))) {
            fragment.paymentMethod = "PREPAY";
        } else {
            fragment.paymentMethod = "POSTCC";
        }
        LogpayFeatureCache.getInstance().checkRegistered(fragment.getContext(),
                                                         new RegistrationStatusCallback(this));
    }
}
