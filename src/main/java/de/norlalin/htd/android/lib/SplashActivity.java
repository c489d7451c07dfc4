/*
 * Shows a splash screen while startup data updates run, then finishes with a result for the
 * activity that started it. onCreate loads the configuration, reads extras, fills in the version
 * text, works out the active kvp, records a newer app version code and fires four update calls
 * whose UpdateStepListener callbacks come back to this activity. Each onComplete advances the
 * progress bar; when completions reach updateCount, returnToCaller waits out any rest of
 * minSplashTime and finishes. A failure while offline counts as a completion; one while online
 * shows a single error dialog whose button also returns to the caller.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateStepListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.NetworkChecker;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.VersionInfo;

import java.util.Date;

public class SplashActivity extends BaseActivity implements DialogInterface.OnClickListener, UpdateStepListener {

    private int             updateCount  = 0;
    private int             updatedCount = 0;
    private ProgressBar     progressBar  = null;
    private ImageView       backgroundImage = null;
    /**
     * Assigned only while null and never cleared, so at most one error dialog appears for this
     * activity.
     */
    private Dialog          errorDialog = null;
    private UpdateManager   updater = null;
    private long            startTime = 0;
    /**
     * Milliseconds, counted from the last onStart; 0 when no minSplashTime extra was passed.
     */
    private long            minSplashTime = 0;
    /**
     * Used as the active kvp only when none is stored under ACTIVE_KVP.
     */
    private int initialKvp = -1;
	private TextView versionText;

 

    @Override
    public void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
         
        // load config
        ConfigLoader.load(this);
        
        // read extras
        this.readIntentExtras(this.getIntent().getExtras());
 
        // Requested before setContentView, as Android needs window features set before content is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        this.setContentView(R.layout.splash);
    
        
        backgroundImage = this.findViewById(R.id.imageBackground);
        progressBar = this.findViewById(R.id.progressLoading); 
        versionText = this.findViewById(R.id.tv_version);
      
        VersionInfo versionInfo = new VersionInfo(this);

        String vinfo = versionInfo.getVersionText();
        

        versionText.setText(vinfo);
        
        // Red version text marks a non-production API configuration.
        if(!ApiConfig.isProductionSystem()) {
        	
        	versionText.setTextColor(Color.RED);
        	
        }
        
        // show background image if set
        if(FragmentRouter.getDrawable() != null) {
        	backgroundImage.setImageDrawable(FragmentRouter.getDrawable());
        }
        
        ErrorStore.setContext(this);
        
        progressBar.setProgress(0);
        
        // initial settings
        SharedPreferences sharedPreferences = PreferenceStore.getPreferences();

    	int activeKvp = sharedPreferences.getInt("ACTIVE_KVP", -1);
    	    
    	
    	// A stored kvp wins: stored 5 gives 5; with nothing stored and setInitialKvp 3 the holder
    	// gets 3, and with neither it stays -1.
    	ActiveKvpHolder.kvpId = (activeKvp == -1) ? this.initialKvp : activeKvp;

        Display se = this.getWindowManager().getDefaultDisplay();
    	
        int lastVerionCode = sharedPreferences.getInt("ACTIVE_APP_VERSION", 0);
        
        try {

        	PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        	
        	// The stored code defaults to 0, so the first run always stores the current version
        	// code; a downgrade leaves the higher stored value.
        	if(packageInfo.versionCode > lastVerionCode) {
        		
        		SharedPreferences.Editor editor = sharedPreferences.edit();
        		
        		editor.putInt("ACTIVE_APP_VERSION", packageInfo.versionCode);
        		
        		editor.commit();
        		
        	}
        	
		} catch (PackageManager.NameNotFoundException e) {
 
			e.printStackTrace();
			
		}
        
        this.updater = new UpdateManager(this, this);
        
        // Number of onComplete callbacks awaited before returning to the caller. Keep it in
        // step with the update calls below.
        this.updateCount = 4;
        
        this.updater.listOrganisations(false);
        
        this.updater.syncTicketStore(false);
        
        this.updater.start(this, se, ActiveKvpHolder.kvpId, 0, false);
        
        TarifUpdateManager tarifUpdateManager = new TarifUpdateManager(this, se, this, false, true);
        
        tarifUpdateManager.downloadStyleInfo(ActiveKvpHolder.kvpId, false);

        // The bar's maximum equals the awaited callbacks, so it is full when the last one arrives.
        progressBar.setMax(this.updateCount);
       

    }
    
    private void readIntentExtras(Bundle savedInstanceState) {
        
    	Bundle bundle = this.getIntent().getExtras();
    	
    	if(bundle != null) {
    		
    		this.minSplashTime = bundle.getInt("minSplashTime");
    		
    		// The extra is in seconds: 3 becomes 3000 ms.
    		this.minSplashTime *= 1000;
    		
    		// containsKey keeps initialKvp at -1 when the extra is absent, where getInt would give
    		// 0.
    		if(bundle.containsKey("setInitialKvp")) {
    			
    			this.initialKvp = bundle.getInt("setInitialKvp");
    			
    		}
 
    	}
    	
    }
    
    @Override
    protected void onStart() {
    
    	super.onStart();
    	
        AnalyticsTracker.getInstance(this).onActivityStart(this);
    
        // Each onStart restarts the minimum display period.
        this.startTime = (new Date()).getTime();
        
    	 
    	
    }

    @Override
    protected void onStop() {
    	
        super.onStop();
  
        AnalyticsTracker.getInstance(this).onActivityStop(this);
    
    }
	
    private void returnToCaller() {

    	Logger.debug("SplashActivity", "returnToCaller");
    	
    	Date today = new Date();

    	long txtime = today.getTime();
    	
    	// Before the minimum time is up, this call is posted again for the remaining time, so the
    	// calling (UI) thread is not blocked. With minSplashTime 3000 and a call 1200 ms after
    	// start, it returns 1800 ms later.
    	if(this.startTime + this.minSplashTime > txtime) {
    		
    		new Handler().postDelayed(this::returnToCaller, this.startTime + this.minSplashTime - txtime);
    		
    		return;
    		
    	}
    	
    	
        Intent myIntent = new Intent();

        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK; the intent carries no
        // extras.
        this.setResult(1, myIntent);
   
        this.finish();
        
    	
    }
    
	@Override
	public void onComplete() {
		
		Logger.debug("SplashActivity", "onDataUpdateDone");
		
		this.updatedCount++;
		
		this.progressBar.setProgress(this.updatedCount);
		
		Logger.debug("SplashActivity", "updateCount = " + this.updateCount);
		Logger.debug("SplashActivity", "updated = " + this.updatedCount);
		
		// With updateCount 4, the fourth completion meets the count and starts the return.
		if(this.updateCount <= this.updatedCount) {
			
			this.returnToCaller();
			
		}
		
	}

	@Override
	public void onMessage(String text) {
		
		Logger.debug("SplashActivity", "onDataUpdateFailed");
		
		// Offline, a failed step counts as done so the splash can still finish.
		if(!NetworkChecker.isNetworkAvailable(this)) {
			
			this.onComplete();
			
		} else {
			
			if(this.errorDialog == null) {
			
				// If showing the dialog throws, the exception is dropped and errorDialog stays
				// null, so a later message can try again.
				try {
					
					this.errorDialog = AppDialog.showTextDialogWithButton(this,
		                                                                  R.string.title_Fehler,
		                                                                  text,
		                                                                  R.drawable.ic_fehler,
		                                                                  R.string.polish_command_ok,
		                                                                  this,
		                                                                  false);
		
					
					
				} catch (Exception ex) {
	
				}
				
			}

		}
		
	}	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Clicking the error dialog returns to the caller even when updates are still outstanding;
		// with no stored error dialog, nothing happens.
		if(this.errorDialog != null) {
			
			this.errorDialog.dismiss();
			
			this.returnToCaller();
			
		}
		
	}

}
