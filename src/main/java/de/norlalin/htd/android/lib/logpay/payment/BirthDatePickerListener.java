package de.norlalin.htd.android.lib.logpay.payment;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateHelper;

import java.util.Calendar;

class BirthDatePickerListener implements DatePickCallback {

    final CreditCardDirectPaymentFragment outer;

    BirthDatePickerListener(CreditCardDirectPaymentFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onDatePicked(final Dialog dialog, final Calendar selectedDate) {
        outer.birthDateView.setText(DateHelper
                .formatDate(selectedDate));
        outer.birthDate = selectedDate;
        dialog.dismiss();
    }
}
