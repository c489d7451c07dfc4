/*
 * Keeps the pin button's enabled state in step with the form. After each edit of the phone number
 * it reads the fragment's isFormValid and sets requestPinButton directly through the fragment's
 * package-visible fields.
 */
package de.norlalin.htd.android.lib.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-runs isFormValid after every change of the phone number, as TermsCheckedListener does for
 * the check boxes.
 */
class PhoneTextWatcher implements TextWatcher {
    final RequestPinFragment fragment;

    PhoneTextWatcher(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after the edit is applied, so isFormValid sees the new number.
        fragment.requestPinButton.setEnabled(fragment.isFormValid());
    }
}
