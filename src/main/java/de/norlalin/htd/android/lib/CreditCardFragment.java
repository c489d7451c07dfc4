package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Credit card payment with 3-D Secure (menu pay_credicard_3d).
 */
public class CreditCardFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not yet: J26");
	}

	@Override
	protected String getScreenName() {
		return "CreditCardFragment";
	}
}
