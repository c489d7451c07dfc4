/*
 * Reacts only to the positive button; any other button does nothing here. The PIN is read from the
 * fragment's pinDialog at click time, so that dialog must be set on the fragment before it is
 * shown.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

/**
 * PIN dialog before a purchase: the positive button continues the payment with the entered PIN.
 */
class PinEntryListener implements DialogInterface.OnClickListener {
    final ProduktReadyFragment fragment;

    PinEntryListener(ProduktReadyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the second PIN field of the dialog is read.
            fragment.proceedPayment(fragment.pinDialog.getPinField2().getText().toString());
        }
    }
}
