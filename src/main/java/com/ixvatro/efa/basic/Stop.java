/*
 * Id and name of a stop; the id is what departure and trip requests send.
 */
package com.ixvatro.efa.basic;

/**
 * A stop found by the stop finder.
 */
public class Stop
{
	private String id;
	private String name;

	public Stop(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
