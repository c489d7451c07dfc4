/*
 * Dismisses a message dialog when its positive button is clicked and does nothing else.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;

/**
 * Positive button of a message dialog without listener: only closes the dialog.
 */
final class DialogCloseListener implements View.OnClickListener {

	final AppDialog dialog;

	DialogCloseListener(AppDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

}
