/*
 * Receives the date chosen in the validity picker and moves it to the month's last day. It shows
 * the date in the format for the selected medium and stores it in validityCalendar, which the save
 * handler reads.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateUtils;

import java.util.Calendar;

class ValidityDateListener implements DatePickCallback {
    final ChangeUserKMFragment fragment;

    ValidityDateListener(ChangeUserKMFragment changeUserKMFragment) {
        fragment = changeUserKMFragment;
    }

    @Override
    public void onDatePicked(Dialog dialog, Calendar newDate) {
        // use the last day of the selected month
        newDate.set(Calendar.DAY_OF_MONTH, newDate.getActualMaximum(Calendar.DATE));
        // Credit cards get the card validity format and other media the full date. For example,
        // any day picked in a 30-day month becomes day 30.
        String mediumCode = fragment.mediumCodes[fragment.mediumSpinner.getSelectedItemPosition()];
        if (fragment.isCreditCard(mediumCode)) {
            fragment.validityView.setText(DateUtils.formatCardValidity(newDate));
        } else {
            fragment.validityView.setText(DateUtils.formatDate(newDate));
        }
        fragment.validityCalendar = newDate;
        dialog.dismiss();
    }
}
