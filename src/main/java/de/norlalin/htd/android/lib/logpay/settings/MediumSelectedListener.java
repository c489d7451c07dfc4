package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;
import android.widget.AdapterView;

class MediumSelectedListener implements AdapterView.OnItemSelectedListener{

    final ChangeUserKMFragment fragment;

    MediumSelectedListener(ChangeUserKMFragment changeUserKMFragment) {
        fragment = changeUserKMFragment;
    }

    /**
     * Shows  fields from profile
     *
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // mediumCodes stays empty until the register reply arrives, so earlier selections are
        // ignored. Afterwards position maps straight to mediumCodes, including "-" at 0.
        if ((fragment.mediumCodes != null) && (fragment.mediumCodes.length > 0)) {

            // show fields from profile
            String medium = fragment.mediumCodes[position];
            fragment.showMediumFields(medium);
        }
    }

    /**
     * Called in case of nothing selected
     *
     * @param parent parent
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do here
    }
}
