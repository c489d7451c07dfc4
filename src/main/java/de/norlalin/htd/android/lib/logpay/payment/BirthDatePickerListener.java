/*
 * Handles the date chosen in the birth date dialog. It writes the DateHelper-formatted date into
 * the fragment's birth date field and keeps the Calendar in birthDate, which the next
 * showBirthDatePicker passes as its initial date. It then dismisses the dialog.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateHelper;

import java.util.Calendar;

class BirthDatePickerListener implements DatePickCallback {

    final CreditCardDirectPaymentFragment fragment;

    BirthDatePickerListener(CreditCardDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDatePicked(final Dialog dialog, final Calendar selectedDate) {
        fragment.birthDateView.setText(DateHelper
                .formatDate(selectedDate));
        fragment.birthDate = selectedDate;
        dialog.dismiss();
    }
}
