/*
 * Shows one checkbox, "use my location" for the trip search, and keeps its state in the default
 * shared preferences. isUseProxFootSearch is the one place that reads it, for this screen and for
 * TripFragment, and it falls back to the config default until the user has chosen.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

/**
 * Settings screen of the companion: the settings its own screens read, stored in the default
 * shared preferences.
 */
public class SettingsFragment extends Fragment
{
	/**
	 * The same key is used for reading and writing.
	 */
	private static final String KEY_USE_PROX_FOOT_SEARCH = "Settings_UseProxFootSearch";

	/**
	 * @return whether the search forms start with the current location ("use my location");
	 * until the user sets it, the config's Settings_DefaultUseProxFootSearch
	 */
	public static boolean isUseProxFootSearch(Context context)
	{
		// Once the user has toggled the box, the stored value wins and a changed config default no
		// longer applies.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_PROX_FOOT_SEARCH,
				AppConfig.getInstance().Settings_DefaultUseProxFootSearch);
	}

	public SettingsFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = Screens.titled(this, "Sidebar.Settings");

		CheckBox useProxFootSearch = new CheckBox(getActivity());
		useProxFootSearch.setText(I18n.get("Settings.UseProxFootSearch"));
		// Set before the listener is attached, so the initial state is not written back as a
		// choice.
		useProxFootSearch.setChecked(isUseProxFootSearch(getActivity()));
		useProxFootSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				// apply writes to disk in the background, but the new value can be read at once,
				// so the next TripFragment view sees it.
				PreferenceManager.getDefaultSharedPreferences(button.getContext()).edit().putBoolean(KEY_USE_PROX_FOOT_SEARCH, isChecked).apply();
			}
		});
		layout.addView(useProxFootSearch);
		return layout;
	}
}
