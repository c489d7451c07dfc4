/*
 * Button listener for an AppDialog: when the dialog's shouldShowAgain reports false, it stores
 * true under the given preference key, then dismisses the dialog on every click.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.PreferenceStore;

class DontShowAgainListener implements DialogInterface.OnClickListener {

	final BaseFragment owner;
	final String prefKey;
	
	DontShowAgainListener(BaseFragment owner, String prefKey) {
		this.owner = owner;
		this.prefKey = prefKey;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i) {

		// The cast requires an AppDialog; any other dialog type throws ClassCastException.
		if(!((AppDialog)dialog).shouldShowAgain()) {
				
			SharedPreferences.Editor editor = PreferenceStore.getPreferences().edit();
					
			editor.putBoolean(prefKey, true);
					
			editor.commit();
					
		}
		
		dialog.dismiss();
		
	}

}
