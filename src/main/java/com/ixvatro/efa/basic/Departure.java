/*
 * Immutable value for one departure-monitor row, built by EfaClient.findDepartures from a
 * departure element's attributes.
 */
package com.ixvatro.efa.basic;

/**
 * One departure of a stop's departure monitor.
 */
public class Departure
{
	/**
	 * Numeric means-of-transport code as sent by the server; MotFilter groups such codes.
	 */
	private int mot;
	private Line line;
	private String direction;
	private String time;
	/**
	 * The departures widget can leave out negative values (see
	 * Departures_RemoveDeparturesWithNegativeTimes).
	 */
	private int countdown;
	private String note;

	/**
	 * @param time "HH:mm"; countdown minutes from the request time (negative: already left); note may be null
	 */
	public Departure(int mot, Line line, String direction, String time, int countdown, String note)
	{
		this.mot = mot;
		this.line = line;
		this.direction = direction;
		this.time = time;
		this.countdown = countdown;
		this.note = note;
	}

	public int getMot()
	{
		return mot;
	}

	public Line getLine()
	{
		return line;
	}

	public String getDirection()
	{
		return direction;
	}

	public String getTime()
	{
		return time;
	}

	public int getCountdown()
	{
		return countdown;
	}

	public String getNote()
	{
		return note;
	}
}
