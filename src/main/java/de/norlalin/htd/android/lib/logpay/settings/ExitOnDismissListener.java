/*
 * Button handler that leaves the personal data screen through back navigation, but only while that
 * fragment's changed flag is still false.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class ExitOnDismissListener implements android.content.DialogInterface.OnClickListener{
    final ChangePersonalDataFragment fragment;

    ExitOnDismissListener(ChangePersonalDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!fragment.changed) {
            fragment.getHtdActivity().onBackPressed();
        }
    }
}
