/*
 * Pairs a display name and an icon name with a list of mot codes, the integers carried by
 * Departure and DisruptionLine.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

/**
 * A named group of means of transport, used to filter lists (e.g. "Bus").
 */
public class MotFilter
{
	private String name;
	private String iconName;
	private ArrayList<Integer> mots;

	public MotFilter(String name, String iconName, ArrayList<Integer> mots)
	{
		this.name = name;
		this.iconName = iconName;
		this.mots = mots;
	}

	/**
	 * Starts a fresh list that holds just this one code.
	 */
	public MotFilter(String name, String iconName, int mot)
	{
		this(name, iconName, new ArrayList<Integer>());
		mots.add(mot);
	}

	public String getName()
	{
		return name;
	}

	public String getIconName()
	{
		return iconName;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller change the filter.
	 */
	public ArrayList<Integer> getMots()
	{
		return mots;
	}
}
