/*
 * Focus handler on the validity field. Gaining focus opens the validity picker, with the day
 * column hidden for credit cards; losing focus does nothing.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

class ValidityFocusListener implements View.OnFocusChangeListener{
    final ChangeUserKMFragment fragment;

    ValidityFocusListener(ChangeUserKMFragment changeUserKMFragment) {
        fragment = changeUserKMFragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            String mediumCode = fragment.mediumCodes[fragment.mediumSpinner.getSelectedItemPosition()];
            fragment.showValidityPicker(fragment.isCreditCard(mediumCode));
        }
    }
}
