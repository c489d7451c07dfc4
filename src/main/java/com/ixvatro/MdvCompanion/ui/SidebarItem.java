/*
 * Holds an I18n key that SidebarAdapter translates each time the row is drawn.
 */
package com.ixvatro.MdvCompanion.ui;

/**
 * An entry of the sidebar. Its label is an I18n key, shown translated.
 */
public class SidebarItem
{
	private String labelKey;

	public SidebarItem(String labelKey)
	{
		this.labelKey = labelKey;
	}

	public String getLabelKey()
	{
		return labelKey;
	}
}
