/*
 * Extends the shared AppConfig with the settings only the companion screens use: extra
 * permissions, the disruption line order and the mode-of-transport filters. One instance lives in
 * AppConfig's singleton; init stores it and getCompanionInstance returns it cast back.
 */
package com.ixvatro.MdvCompanion;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.MotFilter;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * AppConfig with the values of the companion screens. The app's subclass is passed to init before
 * Companion4Activity.onCreate reads it.
 */
public class CompanionAppConfig extends AppConfig
{
	/** Permissions asked for at start besides the usual ones. */
	public MdvPermission[] Additional_Permissions = new MdvPermission[0];
	/** Order of the disruption lines; null keeps the server's order. */
	public Comparator<DisruptionLine> Custom_Disruption_Line_Comparator;
	/** Filters offered on the disruptions screen, in this order. */
	public ArrayList<MotFilter> Disruptions_MotFilter = new ArrayList<MotFilter>();

	/**
	 * Protected, so only a subclass can be instantiated and passed to init.
	 */
	protected CompanionAppConfig()
	{
		super();
	}

	public static void init(CompanionAppConfig config)
	{
		// Stored in AppConfig's single instance, so AppConfig.getInstance and getCompanionInstance
		// return the same object.
		AppConfig.init(config);
	}

	/**
	 * @throws IllegalStateException when init has not been called yet
	 */
	public static CompanionAppConfig getCompanionInstance()
	{
		// A ClassCastException results if AppConfig was initialised with an object that is not a
		// CompanionAppConfig.
		return (CompanionAppConfig) AppConfig.getInstance();
	}
}
