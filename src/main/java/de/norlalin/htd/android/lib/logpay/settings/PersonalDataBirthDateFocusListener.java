/*
 * Bridges focus events on the birth date field to the fragment's picker, so reaching the field by
 * focus alone, not only by a tap, opens it.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

/**
 * Opens the birth date picker when the view gains focus, not when it loses it.
 */
class PersonalDataBirthDateFocusListener implements View.OnFocusChangeListener{
    final ChangePersonalDataFragment fragment;

    PersonalDataBirthDateFocusListener(ChangePersonalDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            fragment.showBirthDatePicker();
        }
    }
}
