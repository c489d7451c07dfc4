/*
 * Holds the times and lines of one trip as strings from the server, plus a ticket list that
 * EfaClient fills after construction.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip found by the journey planner, with the tickets offered for it.
 */
public class Trip
{
	private String origin;
	private String destination;
	private String departure;
	private String arrival;
	private String lines;
	/**
	 * Created empty with each Trip and never replaced, so callers can add directly to the list
	 * that getTickets returns.
	 */
	private List<Ticket> tickets = new ArrayList<Ticket>();

	/**
	 * @param departure, arrival "yyyy-MM-dd HH:mm"; lines the line numbers used, in order
	 */
	public Trip(String origin, String destination, String departure, String arrival, String lines)
	{
		this.origin = origin;
		this.destination = destination;
		this.departure = departure;
		this.arrival = arrival;
		this.lines = lines;
	}

	public String getOrigin()
	{
		return origin;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getDeparture()
	{
		return departure;
	}

	public String getArrival()
	{
		return arrival;
	}

	public String getLines()
	{
		return lines;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Ticket> getTickets()
	{
		return tickets;
	}
}
