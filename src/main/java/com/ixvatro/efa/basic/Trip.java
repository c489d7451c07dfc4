package com.ixvatro.efa.basic;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip found by the journey planner, with the tickets offered for it.
 */
public class Trip
{
	private List<Ticket> tickets = new ArrayList<Ticket>();

	public List<Ticket> getTickets()
	{
		return tickets;
	}
}
