/*
 * Dialog click handler that closes the dialog and switches the activity to the region menu item,
 * whichever button was pressed.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

/**
 * OK on the "no region chosen yet" hint leads to the region selection.
 */
class RegionInfoClickListener implements DialogInterface.OnClickListener {

	final HTDActivity activity;

	RegionInfoClickListener(HTDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.switchToMenuItem(R.id.btn_Regionen);
	}
}
