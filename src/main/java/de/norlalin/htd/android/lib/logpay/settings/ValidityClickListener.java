/*
 * Click handler on the validity field. It opens the date picker for the selected medium and hides
 * the day column when that medium is a credit card.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

class ValidityClickListener implements View.OnClickListener{
    final ChangeUserKMFragment fragment;

    ValidityClickListener(ChangeUserKMFragment changeUserKMFragment) {
        this.fragment = changeUserKMFragment;
    }

    @Override
    public void onClick(View v) {
        String mediumCode = fragment.mediumCodes[fragment.mediumSpinner.getSelectedItemPosition()];
        fragment.showValidityPicker(fragment.isCreditCard(mediumCode));
    }
}
