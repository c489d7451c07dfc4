/*
 * Looks up one ticket in RegionDatabase by the "ticketID" argument and shows its title, number,
 * validity, price and text as a header above a list of its items. onResume turns full brightness
 * on through the activity and onPause turns it off, so the two must stay paired and leaving the
 * screen restores normal brightness. A missing argument or an unknown id leaves the header hidden
 * and the empty view showing.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.Ticket;

/**
 * Shows one purchased ticket (argument "ticketID") for inspection, at full screen brightness,
 * with the sections of a multi-ride ticket.
 */
public class TicketDetailFragment extends BaseFragment {

	public TicketDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		String l_TicketId = getArguments() != null ? getArguments().getString("ticketID") : null;
		Ticket l_Ticket = l_TicketId != null ? RegionDatabase.getInstance(getActivity()).getTicket(l_TicketId) : null;

		TextView l_Header = l_View.findViewById(R.id.screens_header);
		ListView l_List = l_View.findViewById(R.id.screens_list);
		if (l_Ticket != null) {
			StringBuilder l_Text = new StringBuilder();
			appendLine(l_Text, l_Ticket.getTitle());
			appendLine(l_Text, getString(R.string.screensa_lbl_ticket_nr, l_Ticket.getTicketId()));
			// The validity line appears when either end is set; a start alone gives "X - " with
			// nothing after the dash.
			if (l_Ticket.getValidFrom().length() > 0 || l_Ticket.getValidTo().length() > 0)
				appendLine(l_Text, l_Ticket.getValidFrom() + " - " + l_Ticket.getValidTo());
			appendLine(l_Text, l_Ticket.getPrice());
			appendLine(l_Text, l_Ticket.getText());
			l_Header.setText(l_Text.toString());
			l_Header.setVisibility(View.VISIBLE);

			l_List.setAdapter(new PurchasedSectionsAdapter(getActivity(), l_Ticket.getItems(),
					R.layout.gekaufte_abschnitte_listitem));
		} else {
			l_List.setEmptyView(l_View.findViewById(R.id.screens_empty));
		}

		return l_View;
	}

	/**
	 * Skips null and empty lines and adds a newline only between lines, so the text has no leading
	 * or trailing break.
	 */
	private static void appendLine(StringBuilder p_Text, String p_Line) {
		if (p_Line != null && p_Line.length() > 0) {
			if (p_Text.length() > 0)
				p_Text.append('\n');
			p_Text.append(p_Line);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.screensa_title_ticket));
		getHtdActivity().highlightButton(R.id.btn_GekaufteTickets);
		// Full brightness while the ticket is shown for inspection
		getHtdActivity().applyBrightness(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the brightness set in onResume, so other screens are not left at full brightness.
		getHtdActivity().applyBrightness(false);
	}

	@Override
	protected String getScreenName() {
		return "TicketDetail";
	}
}
