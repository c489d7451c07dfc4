/*
 * Dialog button handler for a ChoosePaymentFragment whose onClick does nothing, for buttons that
 * need no action of their own.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final ChoosePaymentFragment fragment;

    EmptyDialogClickListener(ChoosePaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
