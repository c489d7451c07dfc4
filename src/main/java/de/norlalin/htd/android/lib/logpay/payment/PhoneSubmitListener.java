package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;

import de.norlalin.htd.android.lib.task.CheckMobileNumberTask;

class PhoneSubmitListener implements View.OnClickListener {

    final PaymentPhoneFragment outer;

    PhoneSubmitListener(PaymentPhoneFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View view) {
        if (this.outer.validate())
            new CheckMobileNumberTask(this.outer,
                    outer.phoneInput.getText().toString(), null).execute();
    }
}
