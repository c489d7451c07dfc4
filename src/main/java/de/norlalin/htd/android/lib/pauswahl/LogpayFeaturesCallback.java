package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Feature answer for the purchase screen: remembers whether the region uses the payment provider
 * and, for a registered number, fetches its payment methods (answered in the fragment's
 * onDataAvailable).
 */
class LogpayFeaturesCallback implements ResultCallback {
    final ProduktReadyFragment fragment;
    final String registeredNumber;

    LogpayFeaturesCallback(ProduktReadyFragment fragment, String registeredNumber) {
        this.fragment = fragment;
        this.registeredNumber = registeredNumber;
    }

    @Override
    public void onResult(Object enabled) {
        fragment.newLogPayEnabled = Boolean.TRUE.equals(enabled);
        if (fragment.newLogPayEnabled && StringUtils.isNotEmpty(registeredNumber) && fragment.getActivity() != null) {
            String sessionId = ParamBuilder.getSessionId(fragment.getContext());
            RequestHelper.sendRequest(fragment, fragment.getContext(), "web.FetchPaymentMethodsProcess", null, null, sessionId,
                    null, true, false, true, false);
        }
    }
}
