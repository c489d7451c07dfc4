/*
 * Forwards focus gains on the birth date field to RegistrationFragment.showBirthDatePicker, so
 * focus reaching the field opens the same picker as a click does; losing focus does nothing.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

/**
 * Opens the birth date picker when the field gains focus, not only on click.
 */
class RegistrationBirthDateFocusListener implements View.OnFocusChangeListener {

    final RegistrationFragment registrationFragment;

    RegistrationBirthDateFocusListener(RegistrationFragment registrationFragment) {
        this.registrationFragment = registrationFragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            registrationFragment.showBirthDatePicker();
        }
    }
}
