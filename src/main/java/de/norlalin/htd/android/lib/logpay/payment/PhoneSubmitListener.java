/*
 * Handles the submit button of PaymentPhoneFragment. It starts CheckMobileNumberTask with the
 * entered number only when the fragment's validate() accepts the field, and the fragment receives
 * the task's result as its listener.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;

import de.norlalin.htd.android.lib.task.CheckMobileNumberTask;

class PhoneSubmitListener implements View.OnClickListener {

    final PaymentPhoneFragment fragment;

    PhoneSubmitListener(PaymentPhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.validate())
            new CheckMobileNumberTask(this.fragment,
                    fragment.phoneInput.getText().toString(), null).execute();
    }
}
