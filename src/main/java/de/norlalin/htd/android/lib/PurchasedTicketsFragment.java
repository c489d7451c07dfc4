/*
 * Loads the stored tickets from RegionDatabase each time the view is created and shows them
 * through BaseFragment's menu list, with the tickets vector kept in the same order as the entries.
 * A tap passes the ticket id at that position to a new TicketDetailFragment as its "ticketID"
 * argument, and the detail screen looks the ticket up again by that id.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Vector;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.Ticket;

/**
 * List of the purchased tickets; a tap shows the ticket (TicketDetailFragment).
 */
public class PurchasedTicketsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Indexed by list position in onItemClick, so it must stay in the same order as the menu
	 * entries built from it.
	 */
	private Vector<Ticket> tickets = new Vector<Ticket>();

	public PurchasedTicketsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		tickets = RegionDatabase.getInstance(getActivity()).getTickets();

		menuEntries = new ArrayList();
		for (Ticket l_Ticket : tickets) {
			// A ticket with an empty title is listed under its ticket id instead.
			addMenuEntry(l_Ticket.getTitle().length() > 0 ? l_Ticket.getTitle() : l_Ticket.getTicketId(), R.drawable.ic_ticket_new);
		}

		showList(l_View, this);

		return l_View;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.screensa_menu_gekaufte_tickets));
		getHtdActivity().highlightButton(R.id.btn_GekaufteTickets);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TicketDetailFragment l_Frag = new TicketDetailFragment();

		Bundle l_Arguments = new Bundle();
		// Only the id crosses to the detail screen, which reads the ticket from the database
		// itself.
		l_Arguments.putString("ticketID", tickets.get(position).getTicketId());
		l_Frag.setArguments(l_Arguments);

		showFragment(l_Frag);
	}

	@Override
	protected String getScreenName() {
		return "GekaufteTickets";
	}
}
