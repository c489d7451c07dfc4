/*
 * Closes the dialog, then navigates back through the activity; the payment methods screen uses it
 * after a payment is deleted.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class BackDialogListener implements DialogInterface.OnClickListener {
    final PaymentMethodsFragment fragment;

    BackDialogListener(PaymentMethodsFragment methodsFragment) {
        this.fragment = methodsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.getHtdActivity().onBackPressed();
    }
}
