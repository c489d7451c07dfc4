/*
 * Searches trips between two stop names, taking the first match of each, and lists every trip with
 * a ticket panel filled by the configured Ticketing_Customizer. When the "use my location" setting
 * is on, the origin is prefilled with the first stop found near the newest last known location.
 * Tapping a ticket shows its price; the purchase listener builds an XML information request from
 * the trip and ticket and starts the ticket shop through Companion4Activity.shopIntent. The
 * traffic network's config adds the kvp and client attributes.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.Toast;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaClient;
import com.ixvatro.efa.basic.Stop;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen of the trip search (origin, destination, trips with their tickets).
 */
public class TripFragment extends Fragment
{
	private EditText originText;
	private EditText destinationText;
	private LinearLayout tripList;

	public TripFragment()
	{
	}

	public TripFragment(Activity activity)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = Screens.titled(this, "Sidebar.Trips");

		originText = new EditText(getActivity());
		originText.setHint(I18n.get("Trip.Origin"));
		layout.addView(originText);
		destinationText = new EditText(getActivity());
		destinationText.setHint(I18n.get("Trip.Destination"));
		layout.addView(destinationText);
		Button search = new Button(getActivity());
		search.setText(I18n.get("Search"));
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				search(originText.getText().toString(), destinationText.getText().toString());
			}
		});
		layout.addView(search);

		tripList = Screens.addList(layout);

		// The setting is checked each time the view is built.
		if (SettingsFragment.isUseProxFootSearch(getActivity()))
		{
			fillOriginWithNearestStop();
		}
		return layout;
	}

	/**
	 * "Use my location": the origin starts as the stop nearest to the last known location.
	 */
	private void fillOriginWithNearestStop()
	{
		Location location = null;
		try
		{
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked; the newest of their last locations wins, e.g.
			// network at 10:05 over gps at 10:00.
			for (String provider : locationManager.getProviders(true))
			{
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime()))
				{
					location = last;
				}
			}
		}
		catch (SecurityException e)
		{
			// location not permitted: the origin stays empty
		}
		// With no known location, no stop search is made and the origin stays empty.
		if (location == null)
		{
			return;
		}
		final Location here = location;
		new AsyncTask<Void, Void, List<Stop>>()
		{
			@Override
			protected List<Stop> doInBackground(Void... params)
			{
				try
				{
					return EfaClient.getDefault().findStopsNear(here.getLatitude(), here.getLongitude());
				}
				catch (IOException e)
				{
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Stop> stops)
			{
				// Fills the field only while it is still empty, so text the user typed during the
				// request is kept.
				if (stops != null && !stops.isEmpty() && originText.getText().length() == 0)
				{
					originText.setText(stops.get(0).getName());
				}
			}
		}.execute();
	}

	private void search(final String origin, final String destination)
	{
		new AsyncTask<Void, Void, List<Trip>>()
		{
			private String error;

			@Override
			protected List<Trip> doInBackground(Void... params)
			{
				try
				{
					EfaClient client = EfaClient.getDefault();
					// Two sequential lookups on the background thread; each uses its first match.
					List<Stop> origins = client.findStops(origin);
					List<Stop> destinations = client.findStops(destination);
					if (origins.isEmpty() || destinations.isEmpty())
					{
						error = I18n.get("NoStopFound");
						return null;
					}
					return client.findTrips(origins.get(0), destinations.get(0), new Date());
				}
				catch (IOException e)
				{
					error = I18n.get("ServerError");
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Trip> trips)
			{
				if (isAdded())
				{
					// A null result shows the error text, and an empty list shows the no-results
					// text.
					showTrips(trips, trips == null ? error : I18n.get("NoResults"));
				}
			}
		}.execute();
	}

	private void showTrips(List<Trip> trips, String emptyText)
	{
		tripList.removeAllViews();
		if (trips == null || trips.isEmpty())
		{
			TextView empty = new TextView(getActivity());
			empty.setText(emptyText);
			tripList.addView(empty);
			return;
		}
		for (Trip trip : trips)
		{
			TextView summary = new TextView(getActivity());
			// Drops the first 11 characters, which needs values at least that long; a value shaped
			// like "yyyy-MM-ddTHH:mm" shows as "HH:mm".
			summary.setText(trip.getDeparture().substring(11) + " - " + trip.getArrival().substring(11) + "  " + trip.getLines());
			summary.setPadding(0, 20, 0, 0);
			tripList.addView(summary);

			LinearLayout ticketPanel = new LinearLayout(getActivity());
			ticketPanel.setOrientation(LinearLayout.VERTICAL);
			tripList.addView(ticketPanel);
			// Each trip gets its own purchase listener holding that trip, while the ticket
			// listener is shared.
			AppConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(getActivity(), trip, ticketPanel, ticketClickListener, new PurchaseClickListener(trip));
		}
	}

	/** Shows the tapped ticket's information. */
	private final View.OnClickListener ticketClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Ticket ticket = ((TicketView) v).getTicket();
			// Locale.GERMANY gives a decimal comma: a fare of 2.5 shows as "2,50 €".
			Toast.makeText(v.getContext(), String.format(Locale.GERMANY, "%s: %.2f \u20ac (%s)", ticket.getName(), ticket.getFare(), ticket.getTrafficNetworkId()), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Opens the ticket shop for the trip: start function 40 with the trip as information request,
	 * for the organisation of the ticket's traffic network.
	 */
	private class PurchaseClickListener implements View.OnClickListener
	{
		private final Trip trip;

		PurchaseClickListener(Trip trip)
		{
			this.trip = trip;
		}

		@Override
		public void onClick(View v)
		{
			// A tap on something other than a TicketView buys the trip's first ticket, which needs
			// a non-empty ticket list.
			Ticket ticket = v instanceof TicketView ? ((TicketView) v).getTicket() : trip.getTickets().get(0);
			AppConfig config = AppConfig.getInstance();
			// Looked up by the ticket's traffic network id; when none is configured, the request
			// has no network attributes and the shop starts without an initial kvp.
			AppConfig.HandyTicketDETrafficNetworkConfig network = config.HandyTicketDETrafficNetworkConfigs.get(ticket.getTrafficNetworkId());

			StringBuilder request = new StringBuilder("<auskunft");
			if (network != null)
			{
				// Text values are XML-escaped, while kvp and pvId are appended as they are.
				request.append(" kvp=\"").append(network.kvp).append("\" pvId=\"").append(network.pvId).append("\" client=\"").append(StringUtils.escapeXml(network.clientName))
						.append("\" efa=\"").append(StringUtils.escapeXml(network.efaName)).append('"');
			}
			request.append("><trip origin=\"").append(StringUtils.escapeXml(trip.getOrigin())).append("\" destination=\"").append(StringUtils.escapeXml(trip.getDestination()))
					.append("\" departure=\"").append(trip.getDeparture()).append("\" arrival=\"").append(trip.getArrival()).append("\" lines=\"").append(StringUtils.escapeXml(trip.getLines()))
					.append("\"/><ticket name=\"").append(StringUtils.escapeXml(ticket.getName())).append("\" fare=\"").append(String.format(Locale.US, "%.2f", ticket.getFare()))
					.append("\" network=\"").append(StringUtils.escapeXml(ticket.getTrafficNetworkId())).append("\"/></auskunft>");

			ExternalConnector connector = new ExternalConnector();
			connector.setStartFunction(40);
			connector.setAuskunftRequest(request.toString());
			if (network != null)
			{
				// Throws NumberFormatException when the configured kvp is not an integer.
				connector.setInitialKvp(Integer.parseInt(network.kvp));
			}
			connector.setBackButtonDefault(true);
			startActivity(Companion4Activity.shopIntent(v.getContext(), connector));
		}
	}
}
