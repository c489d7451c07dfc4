/*
 * Holds one purchased ticket as strings, each null argument turned into "", plus a kvp number and
 * a list of TicketItem sections. The list is the only mutable part: it starts empty, and callers
 * fill it through getItems, which returns the live list itself.
 */
package de.norlalin.htd.android.lib.dbobj;

import java.util.ArrayList;
import java.util.List;

/** A purchased ticket (from TicketResponseParser, stored by RegionDatabase.addTicket). */
public class Ticket {

	private final String ticketId;
	private final int kvp;
	private final String title;
	private final String validFrom;
	private final String validTo;
	private final String price;
	private final String text;
	/**
	 * Every ticket starts with an empty list, and no constructor argument fills it, so sections
	 * can only be added afterwards through getItems.
	 */
	private final List<TicketItem> items = new ArrayList<TicketItem>();

	public Ticket(String ticketId, int kvp, String title, String validFrom, String validTo, String price, String text) {
		this.ticketId = ticketId == null ? "" : ticketId;
		this.kvp = kvp;
		this.title = title == null ? "" : title;
		this.validFrom = validFrom == null ? "" : validFrom;
		this.validTo = validTo == null ? "" : validTo;
		this.price = price == null ? "" : price;
		this.text = text == null ? "" : text;
	}

	public String getTicketId() {
		return ticketId;
	}

	public int getKvp() {
		return kvp;
	}

	public String getTitle() {
		return title;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public String getPrice() {
		return price;
	}

	/** The ticket's printed text (lines separated by '\n'). */
	public String getText() {
		return text;
	}

	/** Sections of a multi-ride ticket (mutable). */
	public List<TicketItem> getItems() {
		return items;
	}
}
