/*
 * Sends the favorite-payment request for the chosen id and type; it is handed to PaymentAdapter,
 * and the fragment re-fetches the list on the response.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;

class FavoritePaymentCallback implements FavoritePaymentListener {
    final PaymentMethodsFragment fragment;

    FavoritePaymentCallback(PaymentMethodsFragment methodsFragment) {
        this.fragment = methodsFragment;
    }

    @Override
    public void onFavoriteSelected(String id, String type) {
        // E.g. id "7", type "CC" gives
        // "<paymentMethodId>7</paymentMethodId><paymentMethodType>CC</paymentMethodType>".
        String params = "<paymentMethodId>" + id + "</paymentMethodId><paymentMethodType>" + type + "</paymentMethodType>";
        String sessionId = ParamBuilder.getSessionId(fragment.getContext());
        RequestHelper.sendRequest(fragment, fragment.getContext(), "logpay.SelectFavoritePaymentMethodProcess", params, null, sessionId, null, true, false, true, false);
    }
}
