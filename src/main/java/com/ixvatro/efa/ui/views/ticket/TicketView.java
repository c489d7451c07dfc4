/*
 * Inflates a ticket layout into itself under a given theme. It then writes a Ticket's name and
 * euro fare into the views tagged "name" and "fare".
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.basic.Ticket;

import java.util.Locale;

/**
 * Shows one ticket with the given style and layout. The layout marks its text views with the tags
 * "name" and "fare".
 */
public class TicketView extends LinearLayout
{
	private Ticket ticket;

	public TicketView(Context context, int styleRes, int layoutRes)
	{
		// Wrapping the context applies styleRes to every view inflated from it.
		super(new ContextThemeWrapper(context, styleRes));
		LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
	}

	public Ticket getTicket()
	{
		return ticket;
	}

	public void setTicket(Ticket ticket)
	{
		this.ticket = ticket;
		setText("name", ticket.getName());
		// Uses the German number format: a fare of 2.5 becomes "2,50 €".
		setText("fare", String.format(Locale.GERMANY, "%.2f \u20ac", ticket.getFare()));
	}

	private void setText(String tag, String text)
	{
		// A missing tag or a view that is not a TextView is skipped without error.
		View view = findViewWithTag(tag);
		if (view instanceof TextView)
		{
			((TextView) view).setText(text);
		}
	}
}
