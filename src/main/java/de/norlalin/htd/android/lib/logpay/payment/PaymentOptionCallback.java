package de.norlalin.htd.android.lib.logpay.payment;

/**
 * Reaches the selection fragment through the click listener that created it.
 */
class PaymentOptionCallback implements PaymentCallback {
    final PaymentOptionClickListener parentListener;

    PaymentOptionCallback(PaymentOptionClickListener optionClickListener) {
        this.parentListener = optionClickListener;
    }

    @Override
    public void onLoginWithPin(String pin) {
        // The phone screen is left first. The value passed in becomes the LoginFragment request
        // type.
        parentListener.fragment.getHtdActivity().onBackPressed();
        parentListener.fragment.loginWithPin(pin);
    }

    @Override
    public void onMobileNumberEntered(String number) {
        parentListener.fragment.getHtdActivity().onBackPressed();
        parentListener.fragment.openMobileNumber(number);
    }
}
