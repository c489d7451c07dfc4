/*
 * Receives an ExternalConnector as a serializable intent extra and dispatches on its start
 * function code in onStart: code 70 starts an ExternalFunction, code 50 a SyncExternalTask, and
 * any other code is logged and handed straight back through finishWithConnector. Both started
 * tasks get this activity and the connector. onStart and onStop report to AnalyticsTracker in
 * pairs, and onCreate passes the activity to ErrorStore.setContext.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.external.ExternalFunction;
import de.norlalin.htd.android.lib.external.SyncExternalTask;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;

/**
 * Invisible activity that runs an external function and returns the connector as result.
 */

public class HTDHiddenActivity extends BaseActivity {

	/** Set once the function has been started, so a later onStart does not start it again. */
	private boolean started = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 
    	 // Window features must be requested before content is added, so this comes ahead of
    	 // super.onCreate and any layout.
    	 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	 super.onCreate(savedInstanceState);
    	 
    	 Logger.info("HTDHiddenActivity", "onCreate(...)");
    	 
         ErrorStore.setContext(this);
         
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        AnalyticsTracker.getInstance(this).onActivityStart(this);
        
        Bundle bundle = getIntent().getExtras();
        
        // Without an EXTERNAL_CONNECTOR extra, nothing runs and the activity stays open. The
        // function runs on the first start only.
        if(bundle != null && bundle.containsKey("EXTERNAL_CONNECTOR") && !started) {

        	started = true;

        	// A value of another type fails the cast; a null value fails at getStartFunction.
        	ExternalConnector externalConnector = (ExternalConnector)bundle.getSerializable("EXTERNAL_CONNECTOR");
        	
        	int function = externalConnector.getStartFunction();
        	
        	switch(function) {
 
        	case 70:
        		
        		ExternalFunction externalFahrtantrag = new ExternalFunction(this, externalConnector);
        		
        		externalFahrtantrag.start();
        		
        		break;

        	case 50:
        		
        		// 50 is the synchronisation function, logged at error level as it starts.
        		Logger.error("HTDHiddenActivity", "Funktion: FUNKTION_SYNCHRONISATION");
        		
        		SyncExternalTask externalTask = new SyncExternalTask(this, externalConnector);

        		externalTask.start();
        		
        		break;
        		
        	default:

        		Logger.error("HTDHiddenActivity", "Funktion: " + externalConnector.getStartFunction() + " nicht gefunden!");
        		
                // An unknown code returns the connector unchanged with RESULT_OK and closes the
                // activity.
                this.finishWithConnector(externalConnector);
                
                break;
                
        	}

        }

    }

    @Override
    public void onResume() {

    	super.onResume();
    	
    }
    @Override
    public void onPause ()
    {
        super.onPause();  // You always call back to your parent regardless
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
        
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();

        AnalyticsTracker.getInstance(this).onActivityStop(this);
    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();  // You always call back to your parent regardless

      }
    

    /**
     * Returns the application's manifest meta-data bundle; ApplicationInfo.metaData is null when
     * none is declared, and a lookup failure is only printed, leaving the new empty Bundle as
     * result.
     */
    public Bundle getMetaData() {
    	
        Bundle b = new Bundle();

    	ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
	    	b =  ai.metaData;		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        return b;
        
    }
    
    /**
     * The caller receives the connector back under the same EXTERNAL_CONNECTOR key it was sent
     * with.
     */
    public void finishWithConnector(ExternalConnector connector) {

        Logger.info("HTDHiddenActivity", "finishForResult!");
   
    	Intent i = new Intent();
        i.putExtra("EXTERNAL_CONNECTOR", connector);
        
        setResult(Activity.RESULT_OK, i);
    	
		finish();
    	
    }
    
}
