/*
 * Button handler for the PIN screen's error dialog; a click only dismisses the dialog.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final RequestPinFragment fragment;

    DialogDismissListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
