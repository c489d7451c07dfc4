package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.view.View;

import com.ixvatro.efa.basic.Trip;

/**
 * Fills the ticket panel of a trip. The trip view calls the configured one
 * (AppConfig.Ticketing_Customizer) for each trip.
 */
public abstract class TicketingCustomizer
{
	/**
	 * @return true when ticket views were made for the trip
	 */
	public abstract boolean fillTicketSummaryViewForTrip(Context context, Trip trip, View ticketPanel, View.OnClickListener ticketClickListener, View.OnClickListener ticketPurchaseClickListener);
}
