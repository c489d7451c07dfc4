/*
 * Searches a stop by name and lists its departures, starting from now. A background task takes the
 * first matching stop, fetches its departures and, back on the main thread, redraws the list. On
 * success the stop is handed to DeparturesWidget. The config decides which departures are dropped
 * and which get their note.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.widget.DeparturesWidget;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaClient;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Stop;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Screen of the departures of a stop. The chosen stop is remembered for the departures widget.
 */
public class DepartureFragment extends Fragment
{
	private EditText stopText;
	private LinearLayout departureList;

	public DepartureFragment()
	{
	}

	public DepartureFragment(Activity activity)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = Screens.titled(this, "Sidebar.Departures");

		// Kept in fields because the click listener and the task's result handler use them after
		// onCreateView has returned.
		stopText = new EditText(getActivity());
		stopText.setHint(I18n.get("Departures.Stop"));
		layout.addView(stopText);
		Button search = new Button(getActivity());
		search.setText(I18n.get("Search"));
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is read when the button is clicked, not when the view is built.
				search(stopText.getText().toString());
			}
		});
		layout.addView(search);

		departureList = Screens.addList(layout);
		return layout;
	}

	private void search(final String name)
	{
		new AsyncTask<Void, Void, List<Departure>>()
		{
			// Written in doInBackground and read in onPostExecute, which AsyncTask runs after it
			// on the main thread.
			private Stop stop;
			private String error;

			@Override
			protected List<Departure> doInBackground(Void... params)
			{
				try
				{
					EfaClient client = EfaClient.getDefault();
					List<Stop> stops = client.findStops(name);
					if (stops.isEmpty())
					{
						error = I18n.get("NoStopFound");
						return null;
					}
					// Only the first match is used; other stops of the same name are ignored.
					stop = stops.get(0);
					return client.findDepartures(stop.getId(), new Date());
				}
				catch (IOException e)
				{
					error = I18n.get("ServerError");
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Departure> departures)
			{
				// The fragment may have been replaced while the request ran; then getActivity is
				// null and the rows are not drawn.
				if (!isAdded())
				{
					return;
				}
				// Each search replaces the previous result.
				departureList.removeAllViews();
				if (departures == null)
				{
					addRow(error, 0);
					return;
				}
				// The widget gets the stop only after a search that succeeded.
				DeparturesWidget.setStop(getActivity(), stop);
				showDepartures(stop, departures);
			}
		}.execute();
	}

	/**
	 * Notes only for the means of transport in Departures_ShowNotesForMots; departures that
	 * already left are left out when Departures_RemoveDeparturesWithNegativeTimes is set.
	 */
	private void showDepartures(Stop stop, List<Departure> departures)
	{
		AppConfig config = AppConfig.getInstance();
		// Notes are matched by the mot's String.valueOf, so the config entries must be written the
		// same way, e.g. "5" for mot 5.
		List<String> notesForMots = Arrays.asList(config.Departures_ShowNotesForMots);
		addRow(stop.getName(), 0).setTextSize(18);
		for (Departure departure : departures)
		{
			// With the flag set, a countdown of -2 is skipped, while 0 is still shown.
			if (config.Departures_RemoveDeparturesWithNegativeTimes && departure.getCountdown() < 0)
			{
				continue;
			}
			addRow(departure.getTime() + " (" + departure.getCountdown() + " " + I18n.get("Minutes") + ")  " + departure.getLine().getNumber() + "  " + departure.getDirection(), 0);
			if (departure.getNote() != null && notesForMots.contains(String.valueOf(departure.getMot())))
			{
				addRow(departure.getNote(), 40);
			}
		}
	}

	private TextView addRow(String text, int indent)
	{
		TextView row = new TextView(getActivity());
		row.setText(text);
		// Padding is in pixels, not dp; a note row is indented 40 px.
		row.setPadding(indent, 4, 0, 4);
		departureList.addView(row);
		return row;
	}
}
