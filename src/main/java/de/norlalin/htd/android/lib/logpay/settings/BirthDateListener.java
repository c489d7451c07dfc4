package de.norlalin.htd.android.lib.logpay.settings;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateUtils;

import java.util.Calendar;

/**
 * Picker callback for ChangeUserDataFragment2. It stores the picked date, which validateInput
 * checks against now, and shows it formatted.
 */
class BirthDateListener implements DatePickCallback{
    final ChangeUserDataFragment2 dateSetListener;

    BirthDateListener(ChangeUserDataFragment2 changeUserDataFragment2) {
        dateSetListener = changeUserDataFragment2;
    }

    @Override
    public void onDatePicked(Dialog dialog, Calendar newDate) {
        dateSetListener.birthDate = newDate;
        dateSetListener.birthDateView.setText(DateUtils.formatDate(newDate));
        dialog.dismiss();
    }
}
