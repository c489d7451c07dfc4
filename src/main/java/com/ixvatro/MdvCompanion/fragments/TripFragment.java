package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;

/**
 * Screen of the trip search (origin, destination, trips with their tickets).
 */
public class TripFragment extends Fragment
{
	public TripFragment()
	{
	}

	public TripFragment(Activity activity)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(getActivity());
		title.setText(I18n.get("Sidebar.Trips"));
		title.setTextSize(20);
		layout.addView(title);
		return layout;
	}
}
