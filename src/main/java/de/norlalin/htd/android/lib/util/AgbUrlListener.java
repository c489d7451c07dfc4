/*
 * Opens the terms URL with an ACTION_VIEW intent when its view is clicked. The context is used
 * both to start the activity and to show a short toast when nothing can handle the URL.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

/**
 * Opens the terms (AGB) URL of the terms dialog in a browser.
 */
final class AgbUrlListener implements View.OnClickListener {

	final AgbInfo agbInfo;
	final Context context;

	AgbUrlListener(AgbInfo agbInfo, Context context) {
		this.agbInfo = agbInfo;
		this.context = context;
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(agbInfo.getUrl()));
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
		// otherwise Android throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without an app for the URL, the user gets a short notice instead of a crash.
			Toast.makeText(context, R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
		}
	}

}
