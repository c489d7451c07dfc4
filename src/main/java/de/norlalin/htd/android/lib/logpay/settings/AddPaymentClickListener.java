/*
 * Handles the action button of the payment methods screen: in add mode it opens the screen for
 * choosing a new payment type, otherwise it asks for confirmation and leaves the deletion to
 * DeletePaymentDialogListener.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppDialog;

class AddPaymentClickListener implements View.OnClickListener {
    final PaymentMethodsFragment fragment;

    AddPaymentClickListener(PaymentMethodsFragment methodsFragment) {
        this.fragment = methodsFragment;
    }

    @Override
    public void onClick(View v) {
        // Reads mode, which the fragment's onCreate sets to "add" or "edit".
        if(fragment.mode.equals("add")){
            // choose a new payment method to add
            fragment.showFragment(new ChoosePaymentFragment());
        }else {
            // delete the displayed payment
            AppDialog.showTitledDialog(fragment.getContext(), fragment.getString(R.string.title_Informations),
                    fragment.getString(R.string.msg_delete_payment_confirm), 0, R.string.polish_command_delete, new DeletePaymentDialogListener(this), true);
        }
    }
}
