package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

class ActivationCallback implements ResultCallback {

    final CreditCardDirectPaymentFragment outer;

    ActivationCallback(CreditCardDirectPaymentFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(Object value) {
        setActivated((Boolean) value);
    }

    public void setActivated(Boolean freigeschaltet) {
        this.outer.freischaltenState = freigeschaltet.booleanValue() ? 1 : 0;
    }
}
