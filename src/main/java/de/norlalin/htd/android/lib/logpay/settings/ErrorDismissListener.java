/*
 * Button handler for request error dialogs. It closes the dialog and then leaves the screen
 * through the activity's back navigation.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class ErrorDismissListener implements android.content.DialogInterface.OnClickListener{
    final ChangeUserKMFragment fragment;

    ErrorDismissListener(ChangeUserKMFragment changeUserKMFragment) {
        fragment = changeUserKMFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.getHtdActivity().onBackPressed();
    }
}
