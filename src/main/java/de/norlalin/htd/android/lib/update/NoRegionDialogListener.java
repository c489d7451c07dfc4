/*
 * Dismisses the "no region found" dialog on any button. The manager is kept, but onClick does not
 * use it.
 */
package de.norlalin.htd.android.lib.update;

import android.content.DialogInterface;

/**
 * Closes the "no region found" dialog of UpdateManager.
 */
public class NoRegionDialogListener implements DialogInterface.OnClickListener {

	private final UpdateManager manager;

	public NoRegionDialogListener(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
