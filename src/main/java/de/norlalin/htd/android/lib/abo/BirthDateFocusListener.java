/*
 * Opens the fragment's birth-date picker whenever the birth-date field gains focus; losing focus
 * does nothing.
 */
package de.norlalin.htd.android.lib.abo;

import android.view.View;

class BirthDateFocusListener implements View.OnFocusChangeListener {

	final AboRegisterFragment fragment;

	BirthDateFocusListener(AboRegisterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {

			fragment.showBirthDatePicker();
		}

	}
}
