package com.ixvatro.common.i18n;

import java.util.HashMap;

/**
 * Texts of the companion screens by key (German). An unknown key is returned as it is.
 */
public class I18n
{
	private static final HashMap<String, String> texts = new HashMap<String, String>();

	static
	{
		texts.put("Sidebar.Trips", "Verbindungen");
		texts.put("Sidebar.Departures", "Abfahrten");
		texts.put("Sidebar.Ticketing", "Tickets");
		texts.put("Sidebar.Disruptions", "St\u00f6rungen");
		texts.put("Sidebar.NetworkPlans", "Netzpl\u00e4ne");
		texts.put("Sidebar.Settings", "Einstellungen");
		texts.put("Sidebar.Info", "Info");
		texts.put("ClickForMoreTicketInfo", "Weitere Tickets: hier tippen");
		texts.put("Widget.Departures", "Abfahrten");
	}

	public static String get(String key)
	{
		String text = texts.get(key);
		return text != null ? text : key;
	}
}
