/*
 * Reads the last result and error held statically by HsmManager. It shows the error text, a
 * no-values hint, or a summary of the trip element's origin, destination, departure and lines
 * together with the offer title. Only in the last case is the buy button shown. Its click turns
 * the offer's comma-separated params and options into a new preset TicketSelection, stores it in
 * FragmentRouter and opens ProduktReadyFragment. HsmManager is read once when the view is created,
 * so a later result only appears once the fragment's view is created again.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.w3c.dom.Element;

import de.norlalin.htd.android.lib.hsm.HsmManager;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.XmlUtils;

/**
 * The ticket offer for the current information result held by HsmManager (start function 20,
 * and the screens HsmManager.createFragment returns). Shows the result's error text, if any,
 * otherwise the trip and the offer (element offer: title, params and options as a catalogue
 * topseller) with a buy button, which presets that selection as start function 63 does.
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
		Element trip = XmlUtils.find(HsmManager.getResult(), "trip");
		// The error text takes precedence over any trip in the result.
		if (errorMsg.length() > 0) {
			text.setText(errorMsg);
		} else if (trip == null) {
			text.setText(R.string.msg_KeineWerteVonAuskunftApp);
		} else {
			text.setText(getString(R.string.msg_hsm_offer, trip.getAttribute("origin"), trip.getAttribute("destination"),
					trip.getAttribute("departure"), trip.getAttribute("lines"),
					XmlUtils.find(HsmManager.getResult(), "offer").getAttribute("title")));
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
		Element offer = XmlUtils.find(HsmManager.getResult(), "offer");
		TicketSelection selection = new TicketSelection();
		// params become the option tags and options are set by position: "3, 5" gives option 0 = 3
		// and option 1 = 5.
		selection.setOptionTags(ints(offer.getAttribute("params")));
		int[] options = ints(offer.getAttribute("options"));
		for (int i = 0; i < options.length; i++) {
			selection.setOption(i, options[i]);
		}
		// Marks the selection as preset before it is published for the next screen.
		selection.setPreset(true);
		FragmentRouter.setTicketSelection(selection);
		showFragment(new ProduktReadyFragment());
	}

	private static int[] ints(String list) {
		// Each part is trimmed before parsing, so "4, 7" yields {4, 7}; an empty or non-numeric
		// part throws NumberFormatException.
		String[] parts = list.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	@Override
	protected String getScreenName() {
		return "HsmTicket";
	}
}
