/*
 * Cancels the dialog when its button is clicked; used as the OK button of the region info dialog.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

    final InfoButtonClickListener parent;

    DialogCancelListener(InfoButtonClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
