package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Direct purchase without prior registration (menu btn_direktkauf).
 */
public class DirectPurchaseFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		throw new UnsupportedOperationException("not yet: J26");
	}

	@Override
	protected String getScreenName() {
		return "DirectPurchaseFragment";
	}
}
