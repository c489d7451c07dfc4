package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.hsm.HsmManager;

/**
 * The ticket offer for the current information result held by HsmManager (start function 20,
 * and the screens HsmManager.createFragment returns). Shows the result's error text, if any,
 * otherwise the offer with a buy button.
 */
public class HsmTicketFragment extends BaseFragment implements View.OnClickListener {

	public HsmTicketFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.htd_frag_text_page, container, false);
		TextView text = view.findViewById(R.id.htd_page_text);
		Button buyButton = view.findViewById(R.id.htd_page_button);

		String errorMsg = HsmManager.getLastError();
		if (errorMsg.length() > 0) {
			text.setText(errorMsg);
		} else {
			text.setText(R.string.msg_hsm_offer);
			buyButton.setText(R.string.btn_info_buy);
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener(this);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.title_hsm_offer));
	}

	@Override
	public void onClick(View v) {
		// buying the offered ticket needs the ticket data of the information result
		throw new UnsupportedOperationException("not yet: J23");
	}

	@Override
	protected String getScreenName() {
		return "HsmTicket";
	}
}
