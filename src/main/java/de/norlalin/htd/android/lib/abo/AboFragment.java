/*
 * Uses a single padded TextView as its whole view and drives one or two server requests through
 * RequestHelper; their answers arrive in onDataAvailable with the process name. With
 * "check_abo_feature" set, the features request comes first, and the subscription fetch follows
 * only if ErrorStore reports subscription management as available; otherwise the fetch starts at
 * once. An error message in ErrorStore wins over the process name and is shown both in the text
 * and in a dialog. A subscription answer with a token replaces this screen with the registration
 * form.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.RequestHelper;

/**
 * Subscription management entry. It shows the state of the user's subscription
 * (web.FetchSubscriptionProcess); without one it takes the bearer token and the registration URL of
 * the answer ({@link AboResult}) and opens {@link AboRegisterFragment} in its place. Optional argument
 * "check_abo_feature": check first that the region offers subscriptions (web.FetchOrganisationFeaturesProcess).
 */
public class AboFragment extends BaseFragment implements AboResultListener, DialogResultListener {

    private TextView stateText;

    public AboFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        stateText = new TextView(getContext());
        // 16 dp converted to pixels: at density 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        stateText.setPadding(padding, padding, padding, padding);
        return stateText;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showMessage(getString(R.string.title_abo_management));
        // getBoolean returns false for a missing key, so only an explicit true triggers the
        // feature check.
        if (getArguments() != null && getArguments().getBoolean("check_abo_feature")) {
            // the same organisation ids as LogpayFeatureCache.fetchFeatures
            String org = String.valueOf(ActiveKvpHolder.kvpId);
            String kvp = RegionDatabase.getInstance(getContext()).getValue("pkvp");
            // Falls back to the organisation id when no "pkvp" value is stored, so both tags then
            // carry the same id.
            kvp = TextUtils.isEmpty(kvp) ? org : kvp;
            RequestHelper.sendRequest(this, getActivity(), "web.FetchOrganisationFeaturesProcess",
                    "<orgId>" + org + "</orgId><userOrgId>" + kvp + "</userOrgId>", null, null, null, true, true, true, false);
        } else {
            fetchSubscription();
        }
    }

    private void fetchSubscription() {
        RequestHelper.sendRequest(this, getActivity(), "web.FetchSubscriptionProcess", null, null, null, null,
                true, false, true, false);
    }

    @Override
    public void onDataAvailable(String processName) {
        // The error is read from ErrorStore, not passed in, so this relies on the request having
        // stored its outcome before calling back.
        String error = ErrorStore.getErrorMessage();
        if (!TextUtils.isEmpty(error)) {
            stateText.setText(error);
            showErrorDialog(error, error);
        } else if (processName.equals("web.FetchOrganisationFeaturesProcess")) {
            if (ErrorStore.isAboManagementAvailable()) {
                fetchSubscription();
            } else {
                stateText.setText(R.string.msg_abo_not_offered);
                // The not-offered text is also shown as an info through onMessage, the same path
                // the listener interface uses.
                onMessage(getString(R.string.msg_abo_not_offered));
            }
        } else {
            // Every process name other than the features request is handled as the subscription
            // answer.
            AboResult result = ErrorStore.getAboResult();
            stateText.setText(result.getText());
            // Without a token the state text is the final display; with one, there is no
            // subscription yet and registration follows.
            if (!TextUtils.isEmpty(result.getToken())) {
                onResult(result);
            }
        }
    }

    @Override
    public void onResult(AboResult result) {
        // In place of this screen, so that going back from the form does not open it again.
        replaceFragment(AboRegisterFragment.newInstance(result.getToken(), result.getUrl()), true);
    }

    @Override
    public void onMessage(String message) {
        showInfo(message, false);
    }

    @Override
    protected String getScreenName() {
        return "Abo";
    }
}
