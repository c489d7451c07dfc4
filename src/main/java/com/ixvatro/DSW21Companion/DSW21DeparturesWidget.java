package com.ixvatro.DSW21Companion;

import android.content.Intent;

import com.ixvatro.common.ui.views.widget.DeparturesWidget;
import com.ixvatro.common.util.AppConfig;

/**
 * Sets the concrete classes so that the base widget starts this app's update service.
 */
public class DSW21DeparturesWidget extends DeparturesWidget
{
	public DSW21DeparturesWidget()
	{
		widgetClass = DSW21DeparturesWidget.class;
		updateServiceClass = DSW21UpdateService.class;
	}

	public static class DSW21UpdateService extends UpdateService
	{
		/**
		 * The service can start before the activity has run. An IllegalStateException from
		 * getInstance means there is no config yet, so one is created here.
		 */
		@Override
		public void onStart(Intent intent, int startId)
		{
			// Initialize the config
			try
			{
				AppConfig.getInstance();
			}
			catch (IllegalStateException e)
			{
				// Init the app config for the current company
				AppConfig.init(new DSW21AppConfig());
			}
			
			// Call the super-implementation now
			super.onStart(intent, startId);
		}
	}
}
