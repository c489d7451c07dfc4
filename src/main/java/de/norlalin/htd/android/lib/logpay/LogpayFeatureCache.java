/*
 * Holds a lazily created single instance that caches, per organisation key, whether the logpay
 * feature is on, for one hour. fetchFeatures answers from the cache when the entry is fresh.
 * Otherwise it sends a backend request whose FeaturesCallback fills the cache and calls back.
 * checkRegistered looks at ErrorStore first, then the LOGPAY_REGISTERED preference, and only then
 * asks the backend through RegisteredCallback. LoginFragment calls clearCache when a login
 * navigates home.
 */
package de.norlalin.htd.android.lib.logpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.CustomerStatus;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegionType;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

/**
 *
 * Utility class to retrieve logpay features
 */
public class LogpayFeatureCache {

    /**
     * Maps a kvp string to a Pair of (store time in millis, Boolean flag). It is package-visible
     * so FeaturesCallback can write to it.
     */
    final HashMap cache = new HashMap<>();
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the age below which a cached flag is reused.
     */
    private final long cacheTimeMs = 60 * 60 * 1000; // 60 min

    //region SINGLETON
    //==============================================================================================

    private static LogpayFeatureCache instance = null;

    private LogpayFeatureCache() {
    }

    public static LogpayFeatureCache getInstance() {
        if (instance == null)
            instance = new LogpayFeatureCache();
        return instance;
    }

    //endregion

    //region PUBLIC FUNCTIONS
    //==============================================================================================

    /**
     * Fetches the logpay features, and sends asynchronous events
     * @param context current activity context
     * @param onComplete called back with whether the logpay feature flag is set
     */
    public void fetchFeatures(final Context context, final ResultCallback onComplete) {

        // user org id or generic org id
        String kvp = RegionDatabase.getInstance(context).getValue("pkvp");
        String org = String.valueOf(ActiveKvpHolder.kvpId);
        // Without a stored "pkvp" the key falls back to the org id. The request then sends the
        // same value as orgId and userOrgId.
        kvp = StringUtils.isEmpty(kvp) ? org : kvp;

        // do not query backend if cache time is not exceeded
        if (cache.containsKey(kvp)
                && (System.currentTimeMillis() - (long) ((Pair) cache.get(kvp)).first) < cacheTimeMs) {
            // A cache hit also sets the region type in ErrorStore, as a backend response would, so
            // code reading ErrorStore afterwards sees the same state either way.
            ErrorStore.setRegionType(
                    ((Boolean) ((Pair) cache.get(kvp)).second)
                            ? RegionType.LOGPAY : RegionType.NOTLOGPAY);
            // On a hit the callback runs synchronously inside this call. On a miss it runs later
            // from FeaturesCallback.
            onComplete.onResult(((Pair) cache.get(kvp)).second);
        }

        // fetch from backend
        else {
            // The org and user org ids are concatenated into the request's parameter XML as they
            // stand.
            final String parameters = "<orgId>" + org + "</orgId><userOrgId>" + kvp+ "</userOrgId>";
            RequestHelper.sendRequest(new FeaturesCallback(this, kvp, onComplete), context, "web.FetchOrganisationFeaturesProcess",
                    parameters, null, null, null, true, true, true,
                    false);
        }
    }

    /**
     * Checks if user is already registered. If he is, then it saves that into local preferences.
     * @param context current activity context
     * @param onComplete called back when a result is determined
     */
    public void checkRegistered(final Context context, final ResultCallback onComplete) {
        // Checks cheapest first: the status already in ErrorStore, then the stored preference, and
        // only then a backend request.
        if (ErrorStore.getCustomerStatus() == CustomerStatus.REGISTERED) {
            onComplete.onResult(CustomerStatus.REGISTERED);
        }

        else {
            final SharedPreferences prefs = PreferenceStore.getPreferences();
            // Once the preference is true the backend is never asked again, and nothing here
            // resets it.
            if (prefs.getBoolean("LOGPAY_REGISTERED", false))
                onComplete.onResult(CustomerStatus.REGISTERED);
            else { // check backend
                RequestHelper.sendRequest(new RegisteredCallback(this, prefs, onComplete), context,
                        "web.CheckCustomerRegisteredProcess",
                        null, null, null, null, true, false,
                        true, false);
            }
        }
    }

    public void clearCache() {
        // Forces the next fetchFeatures for any key to query the backend. The LOGPAY_REGISTERED
        // preference is not affected.
        this.cache.clear();
    }

    //==============================================================================================
    //endregion
}
