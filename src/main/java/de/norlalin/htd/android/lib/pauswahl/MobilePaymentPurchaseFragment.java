/*
 * Reuses the phone number screen of PaymentPhoneFragment and registers itself as its
 * PaymentCallback, so each of the two outcomes of number entry opens its own next screen: the
 * login screen or the PIN request screen. The listener is set in onCreate, before any view exists,
 * so it is in place by the time the user acts.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentCallback;
import de.norlalin.htd.android.lib.logpay.payment.PaymentPhoneFragment;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;

/**
 * Purchase paid through the mobile phone bill (menu htd_frag_mobilepayment_purchase_btn): the phone
 * number screen of the payment selection's mobile billing; a known number logs in with its PIN, an
 * unknown one requests a PIN, as PaymentOptionCallback does.
 */
public class MobilePaymentPurchaseFragment extends PaymentPhoneFragment implements PaymentCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListener(this);
    }

    @Override
    public void onLoginWithPin(String number) {
        // The number is passed on to the login screen together with the message to show there.
        showFragment(LoginFragment.newInstance(getString(R.string.msg_login_with_pin), number, "back"));
    }

    @Override
    public void onMobileNumberEntered(String number) {
        Bundle bundle = new Bundle();
        // The key "mobile_number" must match the one RequestPinFragment reads from its arguments.
        bundle.putString("mobile_number", number);
        RequestPinFragment fragment = new RequestPinFragment();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    public String getScreenName() {
        return "MobilePaymentPurchase";
    }
}
