/*
 * Sends screen-view hits to Google Analytics, reaching the library only through reflection so the
 * app still runs when it is not on the classpath; reflective failures are caught and the call then
 * does nothing. A single instance, built by getInstance with the first Context, reads propertyId
 * from ConfigFlags and sets the local dispatch period. sendScreenView gets a tracker from
 * getOrCreateTracker, which picks the tracker XML by propertyId and caches it, then sets the
 * screen name and sends an app-view hit.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import de.norlalin.htd.android.lib.config.ConfigFlags;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getName();

    /**
     * Set once by getInstance and never cleared, so the first Context passed in stays referenced
     * and later contexts are ignored.
     */
    private static AnalyticsTracker instance = null;

    /**
     * Trackers keyed by propertyId, the only key sendScreenView uses; a null tracker is stored
     * like any other.
     */
    private HashMap trackers = new HashMap();

    private String propertyId = "";

    private AnalyticsTracker(Context context) {
        propertyId = new ConfigFlags(context).getValue("propertyId");
        // Dispatch-Intervall: 120 für PRODUKTIV, sonst 30
        int dispatchPeriod = 30;
        if (propertyId != null && propertyId.equals("PRODUKTIV")) {
            dispatchPeriod = 120;
        }
        try {
            Class clsTracker = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
            Method gaGetInstance = clsTracker.getDeclaredMethod("getInstance", new Class[]{Context.class});
            Method gaSetLocalDispatchPeriod = clsTracker.getDeclaredMethod("setLocalDispatchPeriod", new Class[]{int.class});
            Object gAnalytics = clsTracker.cast(gaGetInstance.invoke(null, context));
            // invoke autoboxes dispatchPeriod to Integer, and reflection unwraps it for the int
            // parameter.
            gaSetLocalDispatchPeriod.invoke(gAnalytics, dispatchPeriod);
        } catch (Exception e) {
            // Google Analytics library not available
        }

        // An empty or missing id is only logged; the instance is still built, and
        // getOrCreateTracker treats an empty id as the developer config and a null id as no
        // tracker.
        if (StringUtils.isEmpty(propertyId)) {
            Logger.error(TAG, "propertyId nicht im Manifest angegeben!");
        }
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

    public void onActivityStart(Activity context) {
    }

    public void onActivityStop(Activity context) {
    }

    /**
     * synchronized guards the check-then-put on the plain HashMap. A tracker is created at most
     * once per key, even when creation returned null, so a missing library is not probed again for
     * that key.
     */
    private synchronized Object getOrCreateTracker(final String key, Context context) {
        try {
            // The null check also keeps the string switch from throwing; with a null propertyId,
            // get(null) returns null and sendScreenView sends nothing.
            if (propertyId != null && !trackers.containsKey(key)) {
                Object tracker;
                switch (propertyId) {
                    case "PRODUKTIV":
                        tracker = createTracker(context, R.xml.app_tracker_produktiv);
                        break;
                    case "TEST":
                        tracker = createTracker(context, R.xml.app_tracker_test);
                        break;
                    default:
                        tracker = createTracker(context, R.xml.app_tracker_entwickler);
                        break;
                }
                trackers.put(key, tracker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackers.get(key);
    }

    /**
     * res is the tracker XML resource id; returns null when the library or its newTracker method
     * cannot be reached.
     */
    public Object createTracker(Context context, int res) {
        Object mTracker = null;
        try {
            Class clsTracker = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
            Method gaGetInstance = clsTracker.getDeclaredMethod("getInstance", new Class[]{Context.class});
            Method gaTracker = clsTracker.getDeclaredMethod("newTracker", new Class[]{int.class});
            Object gAnalytics = clsTracker.cast(gaGetInstance.invoke(null, context));
            mTracker = gaTracker.invoke(gAnalytics, res);
        } catch (Exception e) {
            // Google Analytics library not available
        }
        return mTracker;
    }

    public void sendScreenView(String screenName, Context context) {
        try {
            Class clsTracker = Class.forName("com.google.android.gms.analytics.Tracker");
            Method trackerSetScreenName = clsTracker.getMethod("setScreenName", new Class[]{String.class});
            Method trackerSend = clsTracker.getDeclaredMethod("send", new Class[]{Map.class});
            Class clsMapBuilder = Class.forName("com.google.android.gms.analytics.HitBuilders$AppViewBuilder");
            Method mapBuilderBuild = clsMapBuilder.getDeclaredMethod("build");
            // The methods are looked up before the tracker is fetched, so a missing Tracker class
            // fails before any tracker is created or cached.
            Object tracker = getOrCreateTracker(propertyId, context);
            if (tracker != null) {
                trackerSetScreenName.invoke(clsTracker.cast(tracker), screenName);

                // Send a screen view.
                Object mapBuilder = clsMapBuilder.newInstance();
                // newInstance needs a public no-arg constructor on AppViewBuilder; build() yields
                // the hit parameter Map that send takes.
                Object hitBuilderObj = mapBuilderBuild.invoke(mapBuilder);
                trackerSend.invoke(clsTracker.cast(tracker), Map.class.cast(hitBuilderObj));
            }
        } catch (Exception e) {
            // Google Analytics library not available
        }
    }
}
