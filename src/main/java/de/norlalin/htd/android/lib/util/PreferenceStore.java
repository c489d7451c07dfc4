/*
 * Gives central access to the private "htd_prefs" preferences file, plus small helpers that build
 * XML tags and store the active region and the payment form data. The argument-free getPreferences
 * depends on AppInitializer having set the application context; the context version works with any
 * context. saveActiveRegion reads the region's tariff data from RegionDatabase and records its
 * version next to the region id. The payment methods write, read and remove their four keys
 * together.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentData;

/** Access to the library's shared preferences and a few small helpers around them. */
public final class PreferenceStore {

	static final String PREFS_NAME = "htd_prefs";

	private static final String PAY_SALUTATION = "PAYDATA_SALUTATION";
	private static final String PAY_BIRTHDATE = "PAYDATA_BIRTHDATE";
	private static final String PAY_PHONE = "PAYDATA_PHONE";
	private static final String PAY_EMAIL = "PAYDATA_EMAIL";

	private PreferenceStore() {
	}

	/** The preferences of the application context (AppInitializer). */
	public static SharedPreferences getPreferences() {
		return getPreferences(AppInitializer.getAppContext());
	}

	static SharedPreferences getPreferences(Context context) {
		// Going through getApplicationContext lets an Activity, a Service or the application reach
		// the same file.
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Builds an XML element <name attr="attrValue">value</name>; value is escaped, the attribute is
	 * left out when attr is null.
	 */
	public static String buildTag(String name, String value, String attr, String attrValue) {
		// For example, buildTag("kvp", "7", "id", "3") gives <kvp id="3">7</kvp>, and a null attr
		// gives <kvp>7</kvp>.
		StringBuilder b = new StringBuilder("<").append(name);
		if (attr != null) {
			b.append(' ').append(attr).append("=\"").append(StringUtils.escapeXml(attrValue)).append('"');
		}
		b.append('>').append(StringUtils.escapeXml(value)).append("</").append(name).append('>');
		return b.toString();
	}

	public static void saveActiveRegion(Context context, int kvpId) {
		// the installed tariff version of this region, which the tariff version check compares with the server's
		String tariff = RegionDatabase.getInstance(context).getRegion(kvpId).getTariffData();
		// The first version="..." attribute found wins, so tariff data starting <tariff
		// version="12"> stores "12"; null data or no attribute stores "".
		Matcher m = Pattern.compile("version=\"([^\"]*)\"").matcher(tariff == null ? "" : tariff);
		SharedPreferences.Editor e = getPreferences(context).edit();
		e.putInt("ACTIVE_KVP", kvpId);
		e.putString("ACTIVE_TM_VERSION", m.find() ? m.group(1) : "");
		e.commit();
	}

	/** The saved payment form data, or null when nothing is saved. */
	public static PaymentData loadPaymentData(Context context) {
		SharedPreferences p = getPreferences(context);
		// The salutation key alone marks whether a record exists; the other three fall back to ""
		// when missing.
		if (!p.contains(PAY_SALUTATION)) {
			return null;
		}
		return new PaymentData(p.getString(PAY_SALUTATION, ""), p.getString(PAY_BIRTHDATE, ""),
				p.getString(PAY_PHONE, ""), p.getString(PAY_EMAIL, ""));
	}

	/** Saves the payment form data; null deletes it. */
	public static void savePaymentData(Context context, PaymentData data) {
		SharedPreferences.Editor e = getPreferences(context).edit();
		if (data == null) {
			// All four keys are removed together, so loadPaymentData returns null afterwards.
			e.remove(PAY_SALUTATION).remove(PAY_BIRTHDATE).remove(PAY_PHONE).remove(PAY_EMAIL);
		} else {
			e.putString(PAY_SALUTATION, data.getSalutation());
			e.putString(PAY_BIRTHDATE, data.getBirthDate());
			e.putString(PAY_PHONE, data.getPhone());
			e.putString(PAY_EMAIL, data.getEmail());
		}
		e.commit();
	}

	/** Filter value id -> position in the catalogue's filter list (the catalogue uses positions as ids). */
	public static int toIndex(int valueId) {
		// Returns the id unchanged, because the catalogue uses list positions as ids.
		return valueId;
	}

	/** Ticket id -> index of the ticket in the catalogue's first tariff (ids are positions). */
	public static int fromId(long ticketId) {
		// The long is narrowed to int; ids above Integer.MAX_VALUE would wrap to other values.
		return (int) ticketId;
	}
}
