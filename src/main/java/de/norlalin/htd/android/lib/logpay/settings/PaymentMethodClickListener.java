/*
 * Opens a tapped payment from the full list in its own edit-mode screen; it is attached only in
 * add mode.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.logpay.settings.model.Payment;

class PaymentMethodClickListener implements AdapterView.OnItemClickListener {
    final PaymentMethodsFragment fragment;

    PaymentMethodClickListener(PaymentMethodsFragment methodsFragment) {
        this.fragment = methodsFragment;
    }

    @Override
    public void onItemClick(AdapterView av, View v, int position, long id) {
        Payment method = (Payment) av.getItemAtPosition(position);

        // Mobile billing entries are listed but tapping them does nothing.
        if (!method.getType().equals("MNO")) {
            fragment.showFragment(PaymentMethodsFragment.newInstance(method));
        }
    }
}
