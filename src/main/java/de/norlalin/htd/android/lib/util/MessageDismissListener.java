/*
 * Wraps the button listener of a catalog message dialog: on a tap it stores a flag if the
 * don't-show-again box is checked, then forwards the click and dismisses the dialog.
 */
package de.norlalin.htd.android.lib.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class MessageDismissListener implements DialogInterface.OnClickListener {

	static final String PREFKEY_PREFIX = "msg";

	final int messageId;
	final DialogInterface.OnClickListener listener;

	MessageDismissListener(int messageId, final DialogInterface.OnClickListener listener) {
		this.messageId = messageId;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (!((AppDialog) dialog).shouldShowAgain()) {
			SharedPreferences.Editor e = PreferenceStore.getPreferences().edit();
			// Message 42 is stored under msg42, the once-key that buildMessageDialog checks, so
			// that dialog is not built again.
			e.putBoolean(PREFKEY_PREFIX + messageId, true);
			e.apply();
		}
		if (listener != null) {
			listener.onClick(dialog, which);
		}
		dialog.dismiss();
	}

}
