package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

import java.util.Calendar;

/**
 * Receives the date chosen in a date pick dialog (AppDialog.showDatePickDialog). The dialog is not
 * dismissed for the callback; it must close the dialog itself.
 */
public interface DatePickCallback {

	/**
	 * @param dialog the date pick dialog
	 * @param date the chosen date and time
	 */
	void onDatePicked(Dialog dialog, Calendar date);
}
