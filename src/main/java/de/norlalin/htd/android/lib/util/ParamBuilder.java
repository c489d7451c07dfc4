/*
 * Keeps the login in the library preferences. storeCredentials writes the phone number and the
 * CryptoManager-encrypted PIN. getSessionId reads that encrypted value back for RequestTask, which
 * sends it when the caller passes no credential.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the login (registered phone number "REG_MOB" and the credential) and gives the credential
 * that the requests send.
 */
public final class ParamBuilder {

	/** the credential of the login, the encrypted PIN (updated by the PIN change); requests send it when the caller passes none */
	private static final String PREF_CREDENTIAL = "SVERSION_CODE";

	private ParamBuilder() {
	}

	private static SharedPreferences prefs(Context p_Context) {
		// A null context uses AppInitializer's application context, so callers without a context
		// still reach the same preferences file.
		return p_Context == null ? PreferenceStore.getPreferences() : PreferenceStore.getPreferences(p_Context);
	}

	/**
	 * Stores the login after it succeeded.
	 *
	 * @param p_Pin null keeps the stored credential
	 */
	public static void storeCredentials(Context p_Context, String p_Phone, String p_Pin) {
		SharedPreferences.Editor l_Edit = prefs(p_Context).edit();
		l_Edit.putString("REG_MOB", p_Phone == null ? "" : p_Phone);
		if (p_Pin != null) {
			// Only the CryptoManager result is written here, not the PIN as given.
			l_Edit.putString(PREF_CREDENTIAL, new de.norlalin.sys4.lib.CryptoManager(p_Pin).getEncrypted());
		}
		// commit writes synchronously, so a request started right after this call already sees the
		// new values.
		l_Edit.commit();
	}

	/**
	 * @return the stored credential ("" when none)
	 */
	public static String getSessionId(Context p_Context) {
		return prefs(p_Context).getString(PREF_CREDENTIAL, "");
	}
}
