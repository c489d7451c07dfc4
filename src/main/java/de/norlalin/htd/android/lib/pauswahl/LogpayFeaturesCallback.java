/*
 * Serves as the callback for two successive asynchronous answers. The first is a Boolean feature
 * flag, stored in the fragment's newLogPayEnabled. When the flag is true and a number is
 * registered, LogpayFeatureCache.checkRegistered is called with this same object, which then
 * receives a customer status. A REGISTERED status sends the payment method request with the
 * fragment as its receiver.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.util.CustomerStatus;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Feature answer for the purchase screen: remembers whether the region uses the payment provider
 * and, for a registered number that is the provider's customer, fetches its payment methods
 * (answered in the fragment's onDataAvailable). A mobile-billing customer (IS_MNO) has none there
 * and pays through the device credentials.
 */
class LogpayFeaturesCallback implements ResultCallback {
    final ProduktReadyFragment fragment;
    final String registeredNumber;

    LogpayFeaturesCallback(ProduktReadyFragment fragment, String registeredNumber) {
        this.fragment = fragment;
        this.registeredNumber = registeredNumber;
    }

    /** The feature flag first, then the customer status of the registered number. */
    @Override
    public void onResult(Object result) {
        // An answer can arrive after the fragment has left its activity; it is then dropped,
        // because getContext would give no context to send with.
        if (fragment.getActivity() == null) {
            return;
        }
        // Compared by identity, so only the REGISTERED constant itself triggers the request; any
        // other status is ignored.
        if (result == CustomerStatus.REGISTERED) {
            String sessionId = ParamBuilder.getSessionId(fragment.getContext());
            RequestHelper.sendRequest(fragment, fragment.getContext(), "web.FetchPaymentMethodsProcess", null, null, sessionId,
                    null, true, false, true, false);
        } else if (result instanceof Boolean) {
            // result is a Boolean here, and equals gives true only for TRUE.
            fragment.newLogPayEnabled = Boolean.TRUE.equals(result);
            if (fragment.newLogPayEnabled && StringUtils.isNotEmpty(registeredNumber)) {
                LogpayFeatureCache.getInstance().checkRegistered(fragment.getContext(), this);
            }
        }
    }
}
