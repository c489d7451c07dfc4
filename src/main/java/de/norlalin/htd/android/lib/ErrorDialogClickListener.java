/*
 * Listener passed with the payment fragment's error dialog; it holds the owning fragment, and its
 * click handler does nothing itself.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final PaymentWebViewFragment owner;

    ErrorDialogClickListener(PaymentWebViewFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
