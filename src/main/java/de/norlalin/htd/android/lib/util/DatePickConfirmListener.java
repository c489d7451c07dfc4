/*
 * When confirm is tapped, reads the dialog's date and time pickers, merges them into one Calendar
 * and hands it to the callback; the dialog is not dismissed here.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

final class DatePickConfirmListener implements View.OnClickListener {

	final AppDialog dialog;
	final DatePickCallback dateCallback;

	DatePickConfirmListener(AppDialog dialog, DatePickCallback callback) {
		this.dialog = dialog;
		this.dateCallback = callback;
	}

	@Override
	public void onClick(View v) {

		final DatePicker dp = dialog.findViewById(R.id.datepick_htd1);
		final TimePicker tp = dialog.findViewById(R.id.timepick_htd1);

		// Clearing focus makes each picker commit any value still being typed before it is read.
		dp.clearFocus();
		tp.clearFocus();

		// Starts from the current instant, so seconds and milliseconds keep the current time's
		// values.
		final Calendar c = Calendar.getInstance();

		c.set(Calendar.DATE, dp.getDayOfMonth());
		c.set(Calendar.MONTH, dp.getMonth());
		c.set(Calendar.YEAR, dp.getYear());
		c.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour().intValue());
		c.set(Calendar.MINUTE, tp.getCurrentMinute().intValue());

		dateCallback.onDatePicked(dialog, c);
	}

}
