/*
 * Holds one app-wide configuration object plus a static URL override. A build subclasses
 * AppConfig, sets the public fields in its constructor and passes the object to init. getInstance
 * then returns it to every reader and fails until init has run. url rewrites configured server
 * URLs when BaseUrlOverride is set, and EfaClient applies it to each request's base URL.
 */
package com.ixvatro.common.util;

import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Configuration of a companion app build. A subclass assigns its values in its constructor and is
 * passed to init before anything reads getInstance.
 */
public class AppConfig
{
	private static AppConfig instance;

	/**
	 * Runs and tests: scheme and host (e.g. "http://127.0.0.1:8123") that replace those of the
	 * configured URLs where they are used (see url); null uses them as configured.
	 */
	public static String BaseUrlOverride;

	/**
	 * Settings of one journey-planner server. The *_AdditionalParameters are appended to the
	 * matching requests in query-string form.
	 */
	public static class EfaConfig
	{
		/**
		 * Charset names use underscores; EfaClient turns them into hyphens ("UTF-8") before use.
		 */
		public String XMLEncoding = "UTF_8";
		public String BaseUrl;
		public String URLEncoding = "UTF_8";
		/**
		 * Written without a leading '&', because the request already ends with one after its own
		 * parameters.
		 */
		public String TripRequest_AdditionalParameters = "";
		public String StopFinderRequest_AdditionalParameters = "";
		public String LineFinderRequest_AdditionalParameters = "";
		public String AddInfo_AdditionalParameters = "";
	}

	/**
	 * A traffic network of the ticketing library.
	 */
	public static class HandyTicketDETrafficNetworkConfig
	{
		public String name;
		public String kvp;
		public String pvId;
		public String clientName;
		public String efaName;

		public HandyTicketDETrafficNetworkConfig(String name, String kvp, String pvId, String clientName, String efaName)
		{
			this.name = name;
			this.kvp = kvp;
			this.pvId = pvId;
			this.clientName = clientName;
			this.efaName = efaName;
		}
	}

	public String RemoteConfig;
	/**
	 * Keyed by server name. The constructor adds a default entry "Efa1", which
	 * EfaClient.getDefault uses.
	 */
	public HashMap<String, EfaConfig> EfaConfigs;

	/**
	 * Array fields start empty, not null, so readers can loop over them without a check.
	 */
	public String[] Departures_ShowNotesForMots = new String[0];
	/**
	 * When true, the departures widget leaves out departures whose countdown is negative.
	 */
	public boolean Departures_RemoveDeparturesWithNegativeTimes;

	public boolean TripCalculation_FirstLastEnabled;
	public int TripCalculation_NumberOfTrips = -1;
	public int TripCalculation_TripOverviewMotCharacterNum;
	public boolean TripEvents_ShowPlatform;
	public boolean TripView_ShowTicketListHint = true;

	public String GoogleAnalytics_UA;

	public String HelpForm_OnlineHelpURL;
	public String HelpForm_SupportEmail;

	public HashMap<String, String> MessageOfTheDayUrl;
	public boolean MessageOfTheDay_ShowCloseButton;

	public String Map_Surroundings_POIDrawClasses;
	public int Map_Surroundings_MinZoomlevel;
	public int Map_InitY;
	public int Map_InitX;
	public int Map_DefaultZoomlevelInterchange;
	public String Map_Layer1_ConfigFile;
	public String Map_Layer1_BaseUrl;
	public String Map_Name;
	public String Map_Copyright;
	public int Map_InitZoomlevel;
	public int Map_MaxZoomLevel;

	public boolean Settings_DefaultUseProxFootSearch;

	public boolean Ticket_HideUnits;
	public String Ticket_UnitName;
	public String[] Ticketing_Backends = new String[0];
	public TicketingCustomizer Ticketing_Customizer;
	/** Network ids whose tickets can be bought; null means all. */
	public ArrayList<String> Ticketing_PurchasableNetworks;
	public boolean TicketView_ShowShoppingCartIcon;

	public String HandyTicketDEAuskunftServerBaseURL;
	public HashMap<String, HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = new HashMap<String, HandyTicketDETrafficNetworkConfig>();

	protected AppConfig()
	{
		// Created here so that a subclass only fills in BaseUrl and the other values of the "Efa1"
		// entry.
		EfaConfigs = new HashMap<String, EfaConfig>();
		EfaConfigs.put("Efa1", new EfaConfig());
	}

	public static void init(AppConfig config)
	{
		// A later call replaces the instance for all following getInstance calls.
		instance = config;
	}

	/**
	 * @return the configured URL, with scheme and host taken from BaseUrlOverride when that is set
	 */
	public static String url(String p_Url)
	{
		if (BaseUrlOverride == null || p_Url == null)
		{
			return p_Url;
		}
		int l_Path = p_Url.indexOf('/', p_Url.indexOf("//") + 2);
		return BaseUrlOverride + (l_Path < 0 ? "" : p_Url.substring(l_Path));
	}

	/**
	 * @throws IllegalStateException when init has not been called yet
	 */
	public static AppConfig getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AppConfig not initialized");
		}
		return instance;
	}
}
