/*
 * Dismisses the date pick dialog when Cancel is clicked, so the date callback is never called.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;

/**
 * Cancel button of the date pick dialog: closes the dialog without a callback.
 */
final class DatePickCancelListener implements View.OnClickListener {

	final AppDialog dialog;

	DatePickCancelListener(AppDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

}
