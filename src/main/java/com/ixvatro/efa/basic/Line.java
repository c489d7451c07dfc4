/*
 * Wraps a line number string; EfaClient builds one for each departure and each disruption.
 */
package com.ixvatro.efa.basic;

/**
 * A line of a means of transport, identified by its number ("U47", "440").
 */
public class Line
{
	private String number;

	public Line(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return number;
	}
}
