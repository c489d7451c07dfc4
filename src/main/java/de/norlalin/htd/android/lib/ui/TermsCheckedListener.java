/*
 * Re-evaluates the PIN form on every checkbox toggle and enables the request button only while
 * isFormValid holds.
 */
package de.norlalin.htd.android.lib.ui;

import android.widget.CompoundButton;

class TermsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final RequestPinFragment fragment;

    TermsCheckedListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.requestPinButton.setEnabled(fragment.isFormValid());
    }
}
