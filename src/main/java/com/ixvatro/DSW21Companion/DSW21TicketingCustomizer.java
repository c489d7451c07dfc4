/*
 * Builds the ticket summary for a trip inside the given panel. It clears the panel, adds a
 * vertical container, and, when the trip has tickets, shows at most the first one. That ticket's
 * click target depends on whether its traffic network is in the purchasable list. An optional hint
 * row appears when further tickets exist. The return value tells the caller whether the trip had
 * any tickets at all.
 */
package com.ixvatro.DSW21Companion;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;

public class DSW21TicketingCustomizer extends TicketingCustomizer
{
	/**
	 * ticketPanel must be a LinearLayout; the casts below throw ClassCastException for any other
	 * view type.
	 */
	@Override
	public boolean fillTicketSummaryViewForTrip(final Context context, Trip trip, View ticketPanel, View.OnClickListener ticketClickListener, View.OnClickListener ticketPurchaseClickListener)
	{
		// Remove all existing views from this container
		((LinearLayout) ticketPanel).removeAllViews();

		// Stays false only when the trip has no tickets; it becomes true at the end of the
		// non-empty branch.
		boolean ticketViewsAvailable = false;

		// Ticket
		LinearLayout ticketLayout = new LinearLayout(context);
		ticketLayout.setOrientation(LinearLayout.VERTICAL);
		((LinearLayout) ticketPanel).addView(ticketLayout);

		// Add all tickets
		if (trip.getTickets().size() > 0)
		{
			LinearLayout ticketViewLayout = new LinearLayout(context);
			LinearLayout.LayoutParams ticketViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ticketViewLayoutParams.weight = 0.1f;
			ticketViewLayout.setLayoutParams(ticketViewLayoutParams);
			ticketViewLayout.setOrientation(LinearLayout.VERTICAL);
			ticketLayout.addView(ticketViewLayout);

			// Only show first ticket, but with hint
			int ticketsToShowCount = 1;
			// Caps the count at the list size: one ticket gives 1, and three tickets also give 1,
			// leaving two hidden.
			if (trip.getTickets().size() <= ticketsToShowCount)
			{
				ticketsToShowCount = trip.getTickets().size();
			}

			// Create views for all tickets to be displayed
			for (int i = 0; i < ticketsToShowCount; i++)
			{
				Ticket ticket = trip.getTickets().get(i);

				// Show ticket only if fare > 0
				if (ticket.getFare() <= 0)
				{
					// A skipped ticket adds no view, but ticketsToShowCount is unchanged, so the
					// hint check below still compares against the full list.
					continue;
				}

				// Tickets from networks outside the purchasable whitelist are still shown
				boolean purchasable = true;
				// With no configured list, every ticket counts as purchasable; with a list, only
				// tickets whose network id is contained in it do.
				if (AppConfig.getInstance().Ticketing_PurchasableNetworks != null)
				{
					if (!AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId()))
					{
						purchasable = false;
					}
				}

				// Ticket layouts
				LinearLayout ticketRow = new LinearLayout(context);
				ticketRow.setOrientation(LinearLayout.HORIZONTAL);
				ticketRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				TicketView ticketView = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
				ticketView.setTicket(ticket);
				LinearLayout.LayoutParams ticketViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ticketViewParams.gravity = Gravity.CENTER_VERTICAL;
				ticketViewParams.weight = 0.1f;
				ticketView.setLayoutParams(ticketViewParams);
				ticketView.setPadding(10, 10, 10, 10);
				ticketRow.addView(ticketView);
				ticketViewLayout.addView(ticketRow);

				// Purchasable tickets get the purchase listener; all others get the plain ticket
				// listener.
				ticketView.setOnClickListener(purchasable ? ticketPurchaseClickListener : ticketClickListener);
			}

			// Add an info label to the ticket view
			if (AppConfig.getInstance().TripView_ShowTicketListHint)
			{
				// For example, three tickets give 1 < 3, so the hint is added; a single ticket
				// adds no hint.
				if (ticketsToShowCount < trip.getTickets().size())
				{
					LinearLayout hintRow = new LinearLayout(context);
					hintRow.setOrientation(LinearLayout.HORIZONTAL);
					hintRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					TextView tv = new TextView(context);
					tv.setPadding(10, 0, 5, 20);
					tv.setText(I18n.get("ClickForMoreTicketInfo"));

					// The hint always uses the purchase listener, whether or not the shown ticket
					// was purchasable.
					tv.setOnClickListener(ticketPurchaseClickListener);

					hintRow.addView(tv);

					ticketViewLayout.addView(hintRow);
				}
			}

			// Set whenever the trip has tickets, even if the only shown ticket was skipped for a
			// fare of zero or less.
			ticketViewsAvailable = true;
		}

		return ticketViewsAvailable;
	}
}
