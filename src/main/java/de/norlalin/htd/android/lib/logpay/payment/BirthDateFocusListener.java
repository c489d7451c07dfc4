/*
 * Opens the fragment's birth date picker whenever the field gains focus, so moving focus into it
 * opens the picker as a tap does. Losing focus does nothing.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;

class BirthDateFocusListener implements View.OnFocusChangeListener {

    final CreditCardDirectPaymentFragment fragment;

    BirthDateFocusListener(CreditCardDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus)
            this.fragment.showBirthDatePicker();
    }
}
