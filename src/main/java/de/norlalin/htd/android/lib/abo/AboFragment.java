package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.BaseFragment;

/**
 * Subscription management entry. It obtains the access to the subscription registration
 * ({@link AboResult}) and then opens {@link AboRegisterFragment}. Optional argument
 * "check_abo_feature": check first that the region offers subscriptions.
 */
public class AboFragment extends BaseFragment implements AboResultListener {

    public AboFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("not yet: J21");
    }

    @Override
    public void onResult(AboResult result) {
        showFragment(AboRegisterFragment.newInstance(result.getToken(), result.getUrl()));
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
