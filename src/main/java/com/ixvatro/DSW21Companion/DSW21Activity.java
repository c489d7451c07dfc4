/*
 * Hooks the app-specific configuration, crash reporting and sidebar layout into the shared
 * companion activity. In onCreate the app's own config is handed to CompanionAppConfig before the
 * superclass runs, and the ticketing library is set up only after it. The sidebar gets a fixed
 * sequence of entries. The ticketing entry carries no fragment, so onSidebarItemSelected
 * recognises it by its label key and opens the ticketing library with the same KVP value used
 * during setup.
 */
package com.ixvatro.DSW21Companion;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.fragments.DepartureFragment;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragment;
import com.ixvatro.MdvCompanion.fragments.HelpFormFragment;
import com.ixvatro.MdvCompanion.fragments.NetworkPlansFragment;
import com.ixvatro.MdvCompanion.fragments.SettingsFragment;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarItem;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.util.ImageHelper;

import io.fabric.sdk.android.Fabric;

public class DSW21Activity extends Companion4Activity
{
	/**
	 * Shared by initHTDLib in onCreate and showHTDLibTicketing in onSidebarItemSelected, so
	 * changing it here changes both calls together.
	 */
	private static final int KVP = 0x0039;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Pass the correct config instance (DSW21AppConfig) to the regular CompanionAppConfig before the AppConfig has been initialized!
		CompanionAppConfig.init(new DSW21AppConfig());
		
		// Initialize Crashlytics
	    Fabric.with(this, new Crashlytics());
		
		// Call superclass implementation
		super.onCreate(savedInstanceState);
		
		// Init HTD
		initHTDLib(KVP, 0);
	}
	
	@Override
    protected void initSidebarItems(final SidebarAdapter sidebarAdapter)
	{
		// Entries are added in display order, and the position later passed to
		// onSidebarItemSelected is resolved through sidebarAdapter.getItem, so reordering these
		// blocks changes which position maps to which entry.
		SidebarMenuItem item = new SidebarMenuItem("Sidebar.Trips", ImageHelper.getDrawableId(this, "sidebar_trips_vec"), new TripFragment(this));
		sidebarAdapter.add(item);
		
		item = new SidebarMenuItem("Sidebar.Departures", ImageHelper.getDrawableId(this, "sidebar_departures_vec"), new DepartureFragment(this));
		sidebarAdapter.add(item);
		
		// No fragment is attached here; selecting this entry is handled in onSidebarItemSelected
		// by matching the exact string "Sidebar.Ticketing", so the key must stay identical in both
		// places.
		item = new SidebarMenuItem("Sidebar.Ticketing", ImageHelper.getDrawableId(this, "sidebar_ticketshop_vec"), null);
		sidebarAdapter.add(item);
		
		item = new SidebarMenuItem("Sidebar.Disruptions", ImageHelper.getDrawableId(this, "sidebar_disruption_2_vec"), new DisruptionFragment(this));
		sidebarAdapter.add(item);
		
		item = new SidebarMenuItem("Sidebar.NetworkPlans", ImageHelper.getDrawableId(this, "sidebar_netplans_vec"), new NetworkPlansFragment(this));
		sidebarAdapter.add(item);
		
		item = new SidebarMenuItem("Sidebar.Settings", ImageHelper.getDrawableId(this, "sidebar_settings_vec"), new SettingsFragment());
		sidebarAdapter.add(item);
		
		// Any items added by initAdditionalSidebarItems come after these seven fixed entries.
		item = new SidebarMenuItem("Sidebar.Info", ImageHelper.getDrawableId(this, "sidebar_infos_vec"), new HelpFormFragment(this));
		sidebarAdapter.add(item);
		
		// Call the method to add additional items
		initAdditionalSidebarItems();
    }
	
	/**
	 * The result is true even when neither the superclass nor the ticketing check acted, so the
	 * tapped position is always marked selected.
	 */
	@Override
	protected boolean onSidebarItemSelected(final SidebarAdapter sidebarAdapter, int position)
	{
		//Call the superclass implementation first
		boolean isHandled = super.onSidebarItemSelected(sidebarAdapter, position);
		
		if (!isHandled)
		{
			SidebarItem item = sidebarAdapter.getItem(position);
			
			// The match is a plain string equality on the label key; a renamed key falls through
			// and the tap does nothing further.
			if (item.getLabelKey().equals("Sidebar.Ticketing"))
			{
				showHTDLibTicketing(KVP);
			}
		}
		
		// Return true to select the position in the sidebar
		return true;
	}
	
}
