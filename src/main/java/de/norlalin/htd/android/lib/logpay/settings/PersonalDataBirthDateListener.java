/*
 * Writes the picked date straight into the fragment's package-private birthDate and birthDateView
 * fields, then closes the dialog.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateUtils;

import java.util.Calendar;

/**
 * Picker callback for ChangePersonalDataFragment. It stores the picked date, which validateInput
 * checks against now, and shows it formatted.
 */
class PersonalDataBirthDateListener implements DatePickCallback{
    final ChangePersonalDataFragment dateSetListener;

    PersonalDataBirthDateListener(ChangePersonalDataFragment fragment) {
        dateSetListener = fragment;
    }

    @Override
    public void onDatePicked(Dialog dialog, Calendar newDate) {
        // Replaces the fragment's Calendar with the picker's object instead of copying into it.
        // fillUserData later reads the date back from the view text, not from this field.
        dateSetListener.birthDate = newDate;
        dateSetListener.birthDateView.setText(DateUtils.formatDate(newDate));
        dialog.dismiss();
    }
}
