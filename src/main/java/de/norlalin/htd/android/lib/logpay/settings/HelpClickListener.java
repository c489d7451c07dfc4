/*
 * Click handler for the help icon, which is shown for photo identification. It opens an
 * information dialog about the kinds of control medium, with one confirm button whose
 * DismissListener simply closes it.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppDialog;

class HelpClickListener implements View.OnClickListener{

    final ChangeUserKMFragment fragment;

    HelpClickListener(ChangeUserKMFragment changeUserKMFragment) {
        fragment = changeUserKMFragment;
    }

    @Override
    public void onClick(View v) {
        AppDialog.showIconMessageDialog(fragment.getContext(), R.string.title_Informations,
                R.string.types_of_kontrol_medium, 0,
                R.string.polish_command_ok,
                new DismissListener(HelpClickListener.this),
                false);
    }

}
