/*
 * Shows a fixed help text in the shared text-page layout and puts the help title into the
 * activity's message area whenever the screen resumes; the page's button is left as the layout
 * defines it.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The help page of the ticket shop (footer button btn_Hilfe): a static text.
 */
public class HelpFragment extends BaseFragment {

	public HelpFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.htd_frag_text_page, container, false);
		TextView text = view.findViewById(R.id.htd_page_text);
		text.setText(R.string.help_page_text);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the title comes back after returning from another screen.
		showMessage(getString(R.string.title_help_page));
	}

	@Override
	protected String getScreenName() {
		return "Help";
	}
}
