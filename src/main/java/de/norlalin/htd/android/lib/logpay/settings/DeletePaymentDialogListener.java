/*
 * Confirms deletion of the payment shown in edit mode: only the positive button sends the delete
 * request with the selected method's id, and the dialog closes for every button. The response is
 * handled by the fragment's onDataAvailable.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;

class DeletePaymentDialogListener implements DialogInterface.OnClickListener {
    final AddPaymentClickListener listener;

    DeletePaymentDialogListener(AddPaymentClickListener clickListener) {
        this.listener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE){
            String sessionId = ParamBuilder.getSessionId(listener.fragment.getContext());
            String params = "<paymentMethodId>" + listener.fragment.selectedMethod.getId() + "</paymentMethodId>";
            RequestHelper.sendRequest(listener.fragment, listener.fragment.getContext(), "web.DeletePaymentMethodProcess", params, null, sessionId, null, true, false, true, false);
        }

        dialog.dismiss();
    }
}
