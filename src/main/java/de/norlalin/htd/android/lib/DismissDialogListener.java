/*
 * Dialog button listener that only dismisses the dialog it was clicked in; it also keeps a
 * reference to the region selection fragment that created it.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final RegionSelectionFragment owner;

    DismissDialogListener(RegionSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
    }
}
