/*
 * Turns any button press in the message dialog into a back press on the activity that hosts the
 * callback's fragment, which leaves the registration screen.
 */
package de.norlalin.htd.android.lib.abo;

import android.content.DialogInterface;

class MessageDialogListener implements DialogInterface.OnClickListener {

    final SubscriptionCallback callback;

    MessageDialogListener(SubscriptionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Attached to the information dialog from onMessage. Pressing OK navigates back from the
        // registration screen.
        callback.fragment.getHtdActivity().onBackPressed();

    }
}
