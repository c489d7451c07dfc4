/*
 * Loads the current disruption lines in the background and lists them under a row of checkboxes,
 * one per configured MotFilter. Each box keeps its filter as its tag. showLines reads the tags and
 * checked states to decide which lines to show. A toggle only redraws once the load has stored its
 * result. Lines are sorted by the configured comparator when one is set.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.EfaClient;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.MotFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Screen of the disruption lines, filterable by means of transport.
 */
public class DisruptionFragment extends Fragment
{
	/**
	 * The fragment instance outlives its views, so this list is cleared and rebuilt every time
	 * onCreateView runs.
	 */
	private final List<CheckBox> filterBoxes = new ArrayList<CheckBox>();
	private LinearLayout lineList;
	/**
	 * Null before the load has finished and after a failed load.
	 */
	private List<DisruptionLine> lines;

	public DisruptionFragment()
	{
	}

	public DisruptionFragment(Activity activity)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = Screens.titled(this, "Sidebar.Disruptions");

		// One filter per configured MotFilter, all on at first
		LinearLayout filters = new LinearLayout(getActivity());
		filterBoxes.clear();
		for (MotFilter filter : CompanionAppConfig.getCompanionInstance().Disruptions_MotFilter)
		{
			CheckBox box = new CheckBox(getActivity());
			box.setText(filter.getName());
			box.setCompoundDrawablesWithIntrinsicBounds(ImageHelper.getDrawableId(getActivity(), filter.getIconName()), 0, 0, 0);
			box.setTag(filter);
			box.setChecked(true);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					// Before the load finishes, toggling only changes the box; the load's own
					// showLines then uses the current states.
					if (lines != null)
					{
						showLines();
					}
				}
			});
			filterBoxes.add(box);
			filters.addView(box);
		}
		layout.addView(filters);

		lineList = Screens.addList(layout);

		// Every new view reloads from the server.
		load();
		return layout;
	}

	private void load()
	{
		new AsyncTask<Void, Void, List<DisruptionLine>>()
		{
			@Override
			protected List<DisruptionLine> doInBackground(Void... params)
			{
				try
				{
					return EfaClient.getDefault().findDisruptions(new Date());
				}
				catch (IOException e)
				{
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<DisruptionLine> result)
			{
				if (!isAdded())
				{
					return;
				}
				lines = result;
				if (lines != null && CompanionAppConfig.getCompanionInstance().Custom_Disruption_Line_Comparator != null)
				{
					// Sorts the returned list in place.
					Collections.sort(lines, CompanionAppConfig.getCompanionInstance().Custom_Disruption_Line_Comparator);
				}
				showLines();
			}
		}.execute();
	}

	/**
	 * The lines whose means of transport belongs to a chosen filter (or to none of the filters).
	 */
	private void showLines()
	{
		lineList.removeAllViews();
		if (lines == null)
		{
			TextView error = new TextView(getActivity());
			error.setText(I18n.get("ServerError"));
			lineList.addView(error);
			return;
		}
		for (DisruptionLine line : lines)
		{
			boolean shown = true;
			// The first box whose filter contains the line's mot decides; a line matching no
			// filter is always shown. With Bus {5} and Tram {4}, and Tram unchecked, a mot-4 line
			// is hidden and a mot-9 line is shown.
			for (CheckBox box : filterBoxes)
			{
				if (((MotFilter) box.getTag()).getMots().contains(line.getMot()))
				{
					shown = box.isChecked();
					break;
				}
			}
			if (shown)
			{
				TextView row = new TextView(getActivity());
				row.setText(line.getLine().getNumber() + "  " + line.getTitle() + ": " + line.getText());
				row.setPadding(0, 8, 0, 8);
				lineList.addView(row);
			}
		}
	}
}
