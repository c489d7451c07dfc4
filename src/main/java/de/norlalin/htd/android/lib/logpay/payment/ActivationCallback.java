/*
 * Receives the payment web view's result and turns the Boolean into the fragment's
 * freischaltenState: 1 when true, 0 when false. When the fragment's view is created again with
 * state 1, it continues with activation and purchase.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

class ActivationCallback implements ResultCallback {

    final CreditCardDirectPaymentFragment fragment;

    ActivationCallback(CreditCardDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object value) {
        // The value must be a Boolean. Any other type fails the cast, and null fails on unboxing
        // in setActivated.
        setActivated((Boolean) value);
    }

    public void setActivated(Boolean freigeschaltet) {
        this.fragment.freischaltenState = freigeschaltet.booleanValue() ? 1 : 0;
    }
}
