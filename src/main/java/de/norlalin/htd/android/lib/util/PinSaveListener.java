/*
 * Wraps a dialog click listener. When OK is pressed with the save box checked, it stores the text
 * of the dialog's second PIN field in the given preferences. It then forwards every click
 * unchanged.
 */
package de.norlalin.htd.android.lib.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Button handler of the PIN dialog with "save PIN" box: on OK with the box checked the PIN is
 * stored under STORED_PIN, then the caller's listener gets the click.
 */
final class PinSaveListener implements DialogInterface.OnClickListener {

	final DialogInterface.OnClickListener listener;
	final AppDialog dialog;
	final SharedPreferences preferences;

	PinSaveListener(DialogInterface.OnClickListener listener, AppDialog dialog, SharedPreferences preferences) {
		this.listener = listener;
		this.dialog = dialog;
		this.preferences = preferences;
	}

	@Override
	public void onClick(DialogInterface d, int which) {

		// Negative or neutral buttons, or an unchecked box, leave any stored PIN untouched.
		if (which == DialogInterface.BUTTON_POSITIVE && dialog.optionCheckBox.isChecked()) {
			SharedPreferences.Editor e = preferences.edit();
			// The PIN is saved before the wrapped listener runs, so that listener already finds
			// STORED_PIN set.
			e.putString("STORED_PIN", dialog.pinField2.getText().toString());
			e.commit();
		}
		if (listener != null) {
			listener.onClick(d, which);
		}
	}

}
