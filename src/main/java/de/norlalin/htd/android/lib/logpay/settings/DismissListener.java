/*
 * Button handler that only closes the dialog it belongs to, such as the information dialog opened
 * by the help icon.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class DismissListener implements android.content.DialogInterface.OnClickListener {
    final HelpClickListener helpClickListener;

    DismissListener(HelpClickListener helpClickListener) {
        this.helpClickListener = helpClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
