/*
 * Adds to a sidebar entry a drawable id, which SidebarAdapter shows left of the label, and a
 * Fragment, which may be null.
 */
package com.ixvatro.MdvCompanion.ui;

import android.support.v4.app.Fragment;

/**
 * A sidebar entry with an icon and the screen it opens; without a fragment the activity handles
 * the entry itself.
 */
public class SidebarMenuItem extends SidebarItem
{
	/**
	 * A value of 0 gives a row without an icon.
	 */
	private int iconDrawableId;
	private Fragment fragment;

	public SidebarMenuItem(String labelKey, int iconDrawableId, Fragment fragment)
	{
		super(labelKey);
		this.iconDrawableId = iconDrawableId;
		this.fragment = fragment;
	}

	public int getIconDrawableId()
	{
		return iconDrawableId;
	}

	public Fragment getFragment()
	{
		return fragment;
	}
}
