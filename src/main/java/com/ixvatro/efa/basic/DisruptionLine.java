/*
 * Value object built by EfaClient.findDisruptions from each line element of the additional-info
 * answer. It holds the mot code, line, title and text.
 */
package com.ixvatro.efa.basic;

/**
 * A line affected by a disruption, with its means of transport.
 */
public class DisruptionLine
{
	private int mot;
	private Line line;
	private String title;
	private String text;

	public DisruptionLine(int mot, Line line, String title, String text)
	{
		this.mot = mot;
		this.line = line;
		this.title = title;
		this.text = text;
	}

	public String getTitle()
	{
		return title;
	}

	public String getText()
	{
		return text;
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
