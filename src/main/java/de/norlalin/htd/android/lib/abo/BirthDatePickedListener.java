/*
 * Takes the date chosen in the birth-date picker and writes its display form into the fragment's
 * field. It stores the Calendar in birthDate, which validateInput and buildRequestBody read later,
 * and then closes the dialog.
 */
package de.norlalin.htd.android.lib.abo;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateUtils;

import java.util.Calendar;

class BirthDatePickedListener implements DatePickCallback {

    final AboRegisterFragment fragment;

	BirthDatePickedListener(AboRegisterFragment fragment) {
    	this.fragment = fragment;
	}

	@Override
	public void onDatePicked(Dialog dlg, Calendar date) {
		fragment.birthDateInput.setText(DateUtils.formatForDisplay(date));
		fragment.birthDate = date;
		dlg.dismiss();
	}
}
