/*
 * Save button handler. It copies the selected medium code and the typed number into the fragment's
 * edited copy, and the picked validity date too when that field is visible. It then compares the
 * copy with the original.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.util.RequestHelper;

class SaveClickListener implements View.OnClickListener{

    final ChangeUserKMFragment fragment;

    SaveClickListener(ChangeUserKMFragment changeUserKMFragment) {
        fragment = changeUserKMFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.editedData.setMediumCode(fragment.mediumCodes[fragment.mediumSpinner.getSelectedItemPosition()]);
        fragment.editedData.setMediumNumber(fragment.numberField.getText().toString());
        if (fragment.validityView.getVisibility() == View.VISIBLE) {
            fragment.editedData.setMediumValidity(fragment.validityCalendar.getTime());
        }
        // Equal data means there is nothing to send, so the screen is left at once.
        if (fragment.editedData.equals(fragment.originalData)) {
            // user made no changes
            fragment.getHtdActivity().onBackPressed();
        } else {
            if (fragment.validateInput()) {
                // The flag is set before sending, so the reply in onDataAvailable navigates back
                // instead of reloading the user data. It stays unset when validation fails, for
                // example when spinner position 0 maps to the placeholder code.
                fragment.changed = true;
                RequestHelper.sendRequest(
                        fragment,
                        fragment.getActivity(), "generic.ChangeUserDataProcess",
                        fragment.editedData.toXml(true), "setUserData", fragment.pin,
                        null, true, false, true, false);
            }
        }
    }
}
