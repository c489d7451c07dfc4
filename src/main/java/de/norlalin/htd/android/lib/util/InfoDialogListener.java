/*
 * Click handler for an AppDialog: when the dialog reports that it should not be shown again, it
 * sets DO_NOT_SHOW_VBA_SOFORT to true in the shared preferences, and it dismisses the dialog in
 * every case.
 */
package de.norlalin.htd.android.lib.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Button handler of the "before buying from information" hint (AppDialog.showInfoOnce): stores the
 * opt-out under the key the hint is shown with.
 */
final class InfoDialogListener implements DialogInterface.OnClickListener {

	static final String PREFKEY = "DO_NOT_SHOW_VBA_SOFORT";

	InfoDialogListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Only works with AppDialog instances.
		if (!((AppDialog) dialog).shouldShowAgain()) {
			SharedPreferences.Editor e = PreferenceStore.getPreferences().edit();
			e.putBoolean(PREFKEY, true);
			// commit writes synchronously, so the opt-out is stored before the dialog closes.
			e.commit();
		}
		dialog.dismiss();
	}

}
