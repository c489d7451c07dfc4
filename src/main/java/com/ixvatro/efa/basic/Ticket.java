/*
 * Immutable ticket offer read by EfaClient.findTrips from a ticket element. TicketView shows its
 * name and fare.
 */
package com.ixvatro.efa.basic;

/**
 * A ticket offered for a trip: its name, fare and the traffic network it belongs to.
 */
public class Ticket
{
	private String name;
	private double fare;
	/**
	 * Taken from the element's "network" attribute.
	 */
	private String trafficNetworkId;

	public Ticket(String name, double fare, String trafficNetworkId)
	{
		this.name = name;
		this.fare = fare;
		this.trafficNetworkId = trafficNetworkId;
	}

	public String getName()
	{
		return name;
	}

	public double getFare()
	{
		return fare;
	}

	public String getTrafficNetworkId()
	{
		return trafficNetworkId;
	}
}
