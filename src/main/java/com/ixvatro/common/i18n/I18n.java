/*
 * Maps text keys to fixed display strings held in one static map, filled when the class is
 * initialized. get is the only way in, and a key with no entry comes back unchanged, so the screen
 * shows the key itself.
 */
package com.ixvatro.common.i18n;

import java.util.HashMap;

/**
 * Texts of the companion screens by key (German). An unknown key is returned as it is.
 */
public class I18n
{
	/**
	 * Written only by the static block and only read by get afterwards.
	 */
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
		texts.put("Widget.NoStop", "Haltestelle unter Abfahrten w\u00e4hlen");
		texts.put("Trip.Origin", "Start");
		texts.put("Trip.Destination", "Ziel");
		texts.put("Search", "Suchen");
		texts.put("Departures.Stop", "Haltestelle");
		texts.put("NoStopFound", "Haltestelle nicht gefunden");
		texts.put("NoResults", "Keine Ergebnisse");
		texts.put("ServerError", "Der Server ist nicht erreichbar");
		texts.put("Minutes", "Min.");
		texts.put("Settings.UseProxFootSearch", "Meinen Standort verwenden");
		texts.put("NetworkPlans.LoadError", "Netzpl\u00e4ne konnten nicht geladen werden");
		texts.put("HelpForm.OnlineHelp", "Online-Hilfe");
		texts.put("HelpForm.SupportEmail", "E-Mail an den Support");
	}

	public static String get(String key)
	{
		String text = texts.get(key);
		// Fallback: I18n.get("Foo.Bar") with no entry returns "Foo.Bar". A null key finds no entry
		// in the map and returns null.
		return text != null ? text : key;
	}
}
