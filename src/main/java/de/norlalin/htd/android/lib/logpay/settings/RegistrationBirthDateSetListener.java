/*
 * Receives the date chosen in the birth date dialog and copies it into RegistrationFragment, as
 * display text in editBirthdate and as the Calendar in mBirthDate, then closes the dialog.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateFormatter;

import java.util.Calendar;

/**
 * Stores the picked date and shows it formatted; the shown text is what validation checks for
 * emptiness.
 */
class RegistrationBirthDateSetListener implements DatePickCallback {
    final RegistrationFragment registrationFragment;

    RegistrationBirthDateSetListener(RegistrationFragment registrationFragment) {
        this.registrationFragment = registrationFragment;
    }

    @Override
    public void onDatePicked(Dialog dialog, Calendar cal) {
        registrationFragment.editBirthdate.setText(DateFormatter.formatForDisplay(cal));
        // This Calendar is what validateInput compares with the current time and what
        // sendRegistration formats for the request.
        registrationFragment.mBirthDate = cal;
        dialog.dismiss();
    }
}
