/*
 * Handles the backend response of a fetchFeatures request. It reads the region type that the
 * response left in ErrorStore and stores a (timestamp, flag) pair in the owner's cache under the
 * requested key. It then reports whether the region is LOGPAY.
 */
package de.norlalin.htd.android.lib.logpay;

import android.text.TextUtils;
import android.util.Pair;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.RegionType;

class FeaturesCallback implements DialogResultListener {

    final LogpayFeatureCache owner;
    final String key;
    final ResultCallback callback;

    FeaturesCallback(LogpayFeatureCache owner, String key, ResultCallback callback) {
        this.owner = owner;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onDataAvailable(final String process) {
        // check if an error occured
        if (!TextUtils.isEmpty(ErrorStore.getErrorMessage())
                || ErrorStore.getRegionType() == RegionType.UNKNOWN) {
            // On an error message or an UNKNOWN region only a log entry is written. The cache
            // stays unchanged and the callback is not called.
            Logger.error("E", "isLogPayEnabled: ERR");
        } else {
            boolean logPayEnabled = ErrorStore.getRegionType()
                    == RegionType.LOGPAY;
            // The pair layout must match what fetchFeatures reads back. first is compared against
            // cacheTimeMs as a long, and second is cast to Boolean.
            this.owner.cache.put(key, new Pair(System.currentTimeMillis(), logPayEnabled));
            this.callback.onResult(logPayEnabled);
        }
    }
}
