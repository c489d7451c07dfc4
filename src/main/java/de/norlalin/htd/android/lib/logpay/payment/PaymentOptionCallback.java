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
    public void onLoginWithPin(String number) {
        // The phone screen is left first. The number passed in is prefilled on the login
        // screen.
        parentListener.fragment.getHtdActivity().onBackPressed();
        parentListener.fragment.loginWithPin(number);
    }

    @Override
    public void onMobileNumberEntered(String number) {
        parentListener.fragment.getHtdActivity().onBackPressed();
        parentListener.fragment.openMobileNumber(number);
    }
}
