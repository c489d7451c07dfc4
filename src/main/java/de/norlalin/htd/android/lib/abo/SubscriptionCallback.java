/*
 * Turns the outcome of RegisterUserTask into dialogs on the owning fragment. A server message
 * appears in an information dialog with an OK button. An error description, or null when the
 * response was missing, unreadable or had no description, goes to the fragment's error dialog
 * together with a please-try-later text.
 */
package de.norlalin.htd.android.lib.abo;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppDialog;

class SubscriptionCallback implements RegisterCallback {

	final AboRegisterFragment fragment;

	SubscriptionCallback(AboRegisterFragment aboRegisterFragment) {
        this.fragment = aboRegisterFragment;
    }

    @Override
    public void onMessage(String message) {
        AppDialog.showTextDialogWithButton(fragment.getContext(),
                R.string.title_Informations,
                message,
                0,
                R.string.polish_command_ok,
                new MessageDialogListener(this),
                false);
    }

    @Override
    public void onError(String error) {
        fragment.showErrorDialog(error, fragment.getString(R.string.err_msg_please_try_later));
    }
}
