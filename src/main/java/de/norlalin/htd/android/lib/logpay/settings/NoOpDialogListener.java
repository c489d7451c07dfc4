/*
 * Dialog button listener with an empty handler, given to error dialogs of the payment methods
 * screen for non-fetch failures.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final PaymentMethodsFragment fragment;

    NoOpDialogListener(PaymentMethodsFragment methodsFragment) {
        this.fragment = methodsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
