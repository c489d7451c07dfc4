package com.ixvatro.efa.basic;

/**
 * A line affected by a disruption, with its means of transport.
 */
public class DisruptionLine
{
	private int mot;
	private Line line;

	public DisruptionLine(int mot, Line line)
	{
		this.mot = mot;
		this.line = line;
	}

	public int getMot()
	{
		return mot;
	}

	public Line getLine()
	{
		return line;
	}
}
