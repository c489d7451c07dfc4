/*
 * Fetches and shows information for an external reference. onCreate sends a
 * generic.ListOrganisationProzess request, and the first onStart with extras sends a
 * generic.AuskunftProzess request built from the REF_EXT_VBA_RESULT extra; both RequestTasks
 * report back to onDataAvailable with their process name. Organisation results go into
 * RegionDatabase, while information results are shown through HsmManager, first loading the
 * result's kvp with KvpLoader when it differs from the stored ACTIVE_KVP. Dialogs shown here get
 * this activity as click listener.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.hsm.HsmManager;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DataListener;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.KvpLoader;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestTask;

import java.util.Vector;

public class HTDExtAuskActivity extends HTDActivity 
	implements DialogInterface.OnClickListener, DataListener, DialogResultListener {
	
	private static String TAG = "HTDExtAuskActivity";

	/** Set once the reference has been handled, so a later onStart does not request it again. */
	private boolean refHandled = false;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		final RequestTask requestTask = new RequestTask(this, null, "generic.ListOrganisationProzess");
		
		requestTask.execute(null, "listOrganisations", null);
		
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Starts empty, so a bundle without the extra leads to the error dialog. Without any
		// bundle, nothing is requested; on a later start (back to this screen) neither.
		String ref = "";
		
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle != null && !refHandled) {
			
			refHandled = true;
			
			if(bundle.getString("REF_EXT_VBA_RESULT") != null) {
				ref = bundle.getString("REF_EXT_VBA_RESULT");
			}
			
			if(ref.length() > 0) {
				
				final Dialog workingDialog = AppDialog.showWorkingDialog(this);
				
				final RequestTask xmlRequestTask = new RequestTask(this, workingDialog, "generic.AuskunftProzess");			
				
				// The request body is the rqp tag with value ext followed by the ref tag carrying
				// the reference.
				String rs = "" + PreferenceStore.buildTag("rqp", "ext", null, null);
				rs += PreferenceStore.buildTag("ref", ref, null, null);
				
				xmlRequestTask.execute(rs, "inf", null);
				
			} else {
				
				// Also reached when the extra is present but empty.
				AppDialog.showInfoDialog(this, R.string.title_Fehler, R.string.msg_KeineWerteVonAuskunftApp, 
						R.string.polish_command_ok, this, true);
				
			}
			
		}
		
	}

	/* (non-Javadoc)
	 * @see de.norlalin.htd.android.lib.util.DataListener#onDataAvailable(java.lang.String)
	 */
	@Override
	public void onDataAvailable(String processName) {
		
		Logger.debug(TAG, "onDataAvailable(" + processName + ")");
		
		String errorMsg = null;
		
		// Errors come from a different place per process: the organisation list through
		// ErrorStore, any other process through HsmManager. An empty message means success.
		if(processName.compareTo("generic.ListOrganisationProzess") == 0) 
			errorMsg = ErrorStore.getErrorMessage();
		else
			errorMsg = HsmManager.getLastError();
		
		
		if(errorMsg.length() == 0) {
			
			if(processName.compareTo("generic.ListOrganisationProzess") == 0) {
				
				final Vector organisations = ErrorStore.getOrganisations();
				
				// An empty organisation list is shown as a noRegionFound error and nothing is
				// stored.
				if(organisations.size() == 0) {
					
					AppDialog.showTextDialogWithButton(this, R.string.title_Fehler, getString(R.string.noRegionFound), 
							R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
					
				} else {
					
					final RegionDatabase regionDatabase = RegionDatabase.getInstance(this); 
					
					regionDatabase.storeRegions(organisations);
					
				}
				
			} else {
				
				// -1 is the default when no kvp has been stored, so a result then takes the
				// KvpLoader path unless HsmManager also reports -1.
				final int activeKvp = PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1);
				
				if(HsmManager.getKvp() == activeKvp) {
					
					Logger.debug(TAG, "data available...");
					
					HsmManager.showResult(this, true);
					
				} else {
					
					// This activity is passed as all three constructor arguments;
					// onUpdateFinished, which this class implements, also ends in showResult after
					// updating the logo.
					final KvpLoader kvpLoader = new KvpLoader(this, this, this);
					
					kvpLoader.load(HsmManager.getKvp());
					
				}
				
			}
			
		} else {
			
			AppDialog.showTextDialogWithButton(this, R.string.title_Fehler, errorMsg, 
					R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
			
		}
		
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Every dialog, errors included, just closes; the activity stays open.
		dialog.dismiss();
		
	}

	/* (non-Javadoc)
	 * @see de.norlalin.htd.android.lib.util.DialogResultListener#onUpdateFinished()
	 */
	@Override
	public void onUpdateFinished() {
		
		this.updateLogo();
		
		Logger.debug(TAG, "data available...");
		
		HsmManager.showResult(this, true);
		
	}

}
