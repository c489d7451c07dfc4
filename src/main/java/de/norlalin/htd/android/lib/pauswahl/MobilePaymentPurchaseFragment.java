package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.BaseFragment;

/**
 * Purchase paid through the mobile phone bill (menu htd_frag_mobilepayment_purchase_btn).
 */
public class MobilePaymentPurchaseFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("not yet: J26");
    }

    @Override
    protected String getScreenName() {
        return "MobilePaymentPurchase";
    }
}
