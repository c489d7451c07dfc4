/*
 * Shows a fixed information text with a buy button in the shared text-page layout. The button does
 * not open a fragment itself but asks the activity to switch to the ticket-purchase menu item, so
 * the footer highlight and navigation follow the same path as a menu tap.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The information ("Auskunft") screen (footer button btn_Auskunft, start functions 3 and 25):
 * explains that a connection from the journey planner brings its ticket offer here, and leads to
 * the ticket purchase.
 */
public class InfoFragment extends BaseFragment implements View.OnClickListener {

	public InfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.htd_frag_text_page, container, false);
		TextView text = view.findViewById(R.id.htd_page_text);
		text.setText(R.string.info_page_text);

		Button buyButton = view.findViewById(R.id.htd_page_button);
		buyButton.setText(R.string.btn_info_buy);
		// The layout's button only appears on screens that make it visible, as here.
		buyButton.setVisibility(View.VISIBLE);
		buyButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.title_info_page));
	}

	@Override
	public void onClick(View v) {
		getHtdActivity().switchToMenuItem(R.id.btn_TicketKauf);
	}

	@Override
	protected String getScreenName() {
		return "Info";
	}
}
