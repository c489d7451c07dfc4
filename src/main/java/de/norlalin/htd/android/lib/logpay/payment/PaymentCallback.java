/*
 * Reports a phone number for PIN login or mobile number entry.
 */
package de.norlalin.htd.android.lib.logpay.payment;

public interface PaymentCallback {
    void onLoginWithPin(String number);
    void onMobileNumberEntered(String number);
}
