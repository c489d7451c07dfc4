/*
 * Picks the next screen from the "nextParams" array alone: null params, a missing array or an
 * empty array means the selection is complete. Otherwise the same bundle becomes the next screen's
 * arguments, so "currTicket" travels along unchanged.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;

/**
 * Opens the next screen of the ticket selection: params "nextParams" (int[], option kinds still
 * to choose) and "currTicket" (String): the option screen (ProductSelectionFragment) for the first
 * kind left; with nothing left to choose it is ProduktReadyFragment.
 */
public final class OptionFragmentFactory {

	/**
	 * Private so the class is used only through its static method.
	 */
	private OptionFragmentFactory() {
	}

	public static Fragment create(Bundle params, Context context) {
		int[] next = params == null ? null : params.getIntArray("nextParams");
		if (next == null || next.length == 0) {
			return new ProduktReadyFragment();
		}
		// the option screen for next[0]
		Fragment f = new ProductSelectionFragment();
		f.setArguments(params);
		return f;
	}
}
