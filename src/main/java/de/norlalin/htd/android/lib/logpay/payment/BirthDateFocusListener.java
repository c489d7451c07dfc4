package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;

class BirthDateFocusListener implements View.OnFocusChangeListener {

    final CreditCardDirectPaymentFragment outer;

    BirthDateFocusListener(CreditCardDirectPaymentFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus)
            this.outer.showBirthDatePicker();
    }
}
