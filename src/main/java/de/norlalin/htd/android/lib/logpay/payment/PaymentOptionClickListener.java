/*
 * Routes a tap in the payment selection list to the next screen by comparing the tapped label with
 * the fragment's localized strings: login, registration, credit card or mobile billing. For mobile
 * billing the phone screen gets a callback wrapping this listener, through which the entered
 * number later returns to the selection fragment.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;

class PaymentOptionClickListener implements AdapterView.OnItemClickListener {
    final PaymentSelectionFragment fragment;

    PaymentOptionClickListener(final PaymentSelectionFragment paymentSelectionFragment) {
        this.fragment = paymentSelectionFragment;
    }

    @Override
    public void onItemClick(final AdapterView av, final View v, final int position, final long id) {
        String option = (String) av.getItemAtPosition(position);

        if (option.equals(fragment.getString(R.string.btn_login))) {
            // No number is known yet here, so the login screen starts without a prefilled number.
            fragment.showFragment(LoginFragment.newInstance(fragment.getString(R.string.msg_login_with_pin), null, "back"));
        } else if (option.equals(fragment.getString(R.string.polish_command_registrieren))) {
            ((HTDActivity)fragment.getActivity()).switchToMenuItem(880);
        } else if (option.equals(fragment.getString(R.string.lbl_kk_direct))) {
            // With or without the new payment provider flow, the label opens the one credit card screen.
            BaseFragment nextFragment = new CreditCardDirectPaymentFragment();

            // The selection fragment's own arguments are handed on unchanged, so the credit card
            // screen sees the same bundle.
            nextFragment.setArguments(fragment.getArguments());

            fragment.showFragment(nextFragment);
        } else if (option.equals(fragment.getString(R.string.lbl_mobile_billing))) {
            PaymentPhoneFragment phoneFragment = new PaymentPhoneFragment();
            phoneFragment.setListener(new PaymentOptionCallback(this));
            fragment.showFragment(phoneFragment);
        } else if (option.equals("PayPal")) {
        }
    }
}
