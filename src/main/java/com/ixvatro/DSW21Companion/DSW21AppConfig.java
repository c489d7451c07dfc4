/*
 * Fills the fields inherited from CompanionAppConfig with this app's values. These cover the
 * remote config source, the request settings of the "Efa1" backend, departures, help and message
 * of the day, the map, ticketing, and disruptions. The constructor then builds the disruption MOT
 * filters and the extra permission list. An instance is created in the activity's onCreate before
 * the superclass starts, and in the widget's update service when no config exists yet.
 */
package com.ixvatro.DSW21Companion;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.MdvPermission;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.MotFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class DSW21AppConfig extends CompanionAppConfig
{
	/**
	 * Protected, so instances come only from this package or subclasses, such as DSW21Activity and
	 * the widget service.
	 */
	protected DSW21AppConfig()
	{
		// A config file for the app
		RemoteConfig = "http://www.transit-info.example/37521.cbin?ncd=1&nca=1";
		
		// Configuration of the efa systems
		AppConfig.EfaConfig efaConfig = EfaConfigs.get("Efa1");
		// The "Efa1" entry is expected to already exist in the inherited EfaConfigs; if the lookup
		// returned null, this first assignment would throw a NullPointerException.
		efaConfig.XMLEncoding = "ISO_8859_1";
		efaConfig.BaseUrl = "http://app.transit.example/companion-android";
		efaConfig.URLEncoding = "UTF_8";
		
		// Extra parameters per request type, written as key=value pairs joined by "&"; for
		// example, the stop finder string carries four pairs.
		efaConfig.TripRequest_AdditionalParameters = "trMacroDSW=true";
		efaConfig.StopFinderRequest_AdditionalParameters = "reducedAnyPostcodeObjFilter_sf=64&reducedAnyTooManyObjFilter_sf=2&w_regPrefAm=1&sfMacroDSW=true";
		efaConfig.LineFinderRequest_AdditionalParameters = "lfMacroDSW=true";
		efaConfig.AddInfo_AdditionalParameters = "aiMacroDSW=true";
		
		// MOTs for which departure notes should be be shown
		Departures_ShowNotesForMots = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
		Departures_RemoveDeparturesWithNegativeTimes = true;
		
		// Enable additional trip times (First/Last/Frequent)
		TripCalculation_FirstLastEnabled = true;
		
		// Google Analytics tracking ID
		GoogleAnalytics_UA = "UA-XXXXXXXX-X";
		
		// Online help page
		HelpForm_OnlineHelpURL = "http://www.transit-info.example/32407.html";
		
		// Support e-mail addresses
		HelpForm_SupportEmail = "app@transit-info.example,ticketshop@transit-info.example";
		
		// Message of the day
		MessageOfTheDayUrl = new HashMap<String, String>();
		// Only a "de" entry is registered, so a lookup with any other language code finds nothing
		// in this map.
		MessageOfTheDayUrl.put("de", "http://www.transit-info.example/motd/36339.html");
		MessageOfTheDay_ShowCloseButton = true;

		// POI classes drawn on the surroundings map
		Map_Surroundings_POIDrawClasses = "36:37:38:39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80:81:82:83:84:85:88";

		Map_Surroundings_MinZoomlevel = 12;
		Map_InitY = 5287301;
		Map_InitX = 831082;
		Map_DefaultZoomlevelInterchange = 11;
		Map_Layer1_ConfigFile = "http://203.0.113.10/map/script/mdvMapSettings.js";
		Map_Layer1_BaseUrl = "http://203.0.113.10/map/";
		Map_Name = "MRCV";
		Map_Copyright = "OSM";
		Map_InitZoomlevel = 10;
		Map_MaxZoomLevel = 5;

		// Default "use my location" for calculation/search forms
		Settings_DefaultUseProxFootSearch = false;
		
		// Show platform in events list
		TripEvents_ShowPlatform = true;
        
        TripCalculation_NumberOfTrips = -1;
		
		Ticket_HideUnits = false;
		Ticket_UnitName = "Waben";
		// A single backend name; it matches the backend that initHTDLib and showHTDLibTicketing in
		// the activity work with.
		Ticketing_Backends = new String[] { "HandyTicketDELib" };
		
		Ticketing_Customizer = new DSW21TicketingCustomizer();

		TripCalculation_TripOverviewMotCharacterNum = 10;
		
		TicketView_ShowShoppingCartIcon = true;
		
		HandyTicketDEAuskunftServerBaseURL = "https://handyticket.de/axis/services/HTD_VBAuskunftIDServer_01";
		HandyTicketDETrafficNetworkConfigs = new HashMap<String, AppConfig.HandyTicketDETrafficNetworkConfig>();
		// Stored under the config's own name field, so lookups by that name return this object.
		HandyTicketDETrafficNetworkConfig dswConfig = new HandyTicketDETrafficNetworkConfig("vrr", "57", "70", "\u00d6ffeln (Android)", "efa-vrr");
		HandyTicketDETrafficNetworkConfigs.put(dswConfig.name, dswConfig);
		
		// Sorts disruption lines by MOT rank and then by line number; see
		// DSWDisruptionLineComparator.
		Custom_Disruption_Line_Comparator = new DSWDisruptionLineComparator();

		// Both helpers run after all fields above are set; initMotFilter appends to the inherited
		// Disruptions_MotFilter list rather than replacing it.
		initMotFilter();
        initAdditionalPermissions();
	}

    /**
     * Replaces Additional_Permissions with exactly these two entries, each paired with the
     * resource id of its explanation text.
     */
    private void initAdditionalPermissions()
    {
        MdvPermission readSMSPermission = new MdvPermission("android.permission.READ_SMS", R.string.permission_sms_text_htd);
        MdvPermission readPhoneStatePermission = new MdvPermission("android.permission.READ_PHONE_STATE", R.string.permission_read_phone_state_text_htd);

        Additional_Permissions = new MdvPermission[]{readSMSPermission, readPhoneStatePermission};
    }

	/**
	 * Adds four filters in this order: U-Bahn, Bus, S-Bahn, Zug. Across them every MOT number from
	 * 0 to 19 appears exactly once; S-Bahn uses the single-int constructor for MOT 1.
	 */
	private void initMotFilter()
	{
        ArrayList<Integer> uBahnFilterMots = new ArrayList<Integer>();
        uBahnFilterMots.add(2);
        uBahnFilterMots.add(3);
        uBahnFilterMots.add(4);
        uBahnFilterMots.add(8);

        MotFilter uBahnFilter = new MotFilter("U-Bahn", "filtermot_ubahn", uBahnFilterMots);
        Disruptions_MotFilter.add(uBahnFilter);

        ArrayList<Integer> busFilterMots = new ArrayList<Integer>();
        busFilterMots.add(5);
        busFilterMots.add(6);
        busFilterMots.add(7);
        busFilterMots.add(9);
        busFilterMots.add(10);
        busFilterMots.add(11);
        busFilterMots.add(12);
        busFilterMots.add(17);
        busFilterMots.add(19);
        MotFilter busFilter = new MotFilter("Bus", "filtermot_bus", busFilterMots);
        Disruptions_MotFilter.add(busFilter);

        MotFilter sBahnFilter = new MotFilter("S-Bahn", "filtermot_sbahn", 1);
        Disruptions_MotFilter.add(sBahnFilter);

        ArrayList<Integer> trainFilterMots = new ArrayList<>();
        trainFilterMots.add(0);
        trainFilterMots.add(13);
        trainFilterMots.add(14);
        trainFilterMots.add(15);
        trainFilterMots.add(16);
        trainFilterMots.add(18);
        MotFilter trainFilter = new MotFilter("Zug", "filtermot_train", trainFilterMots);
        Disruptions_MotFilter.add(trainFilter);
	}
}
