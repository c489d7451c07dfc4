/*
 * Builds a list screen from the data manager's last selections, one entry per TopsellerOption plus
 * a final entry. A tap on a stored option turns it into a prefilled TicketSelection, which is
 * stored in FragmentRouter before the next option screen opens. The list position links menu
 * entries to the topsellers list, so both must be built in the same order.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collection;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.OptionFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.pauswahl.obj.TopsellerOption;

/**
 * Quick purchase: the last selections / topsellers of the catalogue and, as last entry, the way to
 * another ticket (ProductSelectionFragment).
 */
public class LastSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Parallel to menuEntries: position i of the list is topsellers.get(i), and the position just
	 * past the end is the extra entry.
	 */
	private ArrayList<TopsellerOption> topsellers = new ArrayList<TopsellerOption>();

	public LastSelectionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		// Cleared on every view creation so that coming back to the screen does not append the
		// options twice.
		topsellers.clear();
		Collection<TopsellerOption> l_Last = FragmentRouter.getDataManager(getActivity()).getLastSelection();
		if (l_Last != null)
			topsellers.addAll(l_Last);

		menuEntries = new ArrayList();
		for (TopsellerOption l_Option : topsellers) {
			// Labels count from 1 while getIndex counts from 0, so index 0 shows as topseller 1.
			addMenuEntry(getString(R.string.screensa_lbl_topseller, l_Option.getIndex() + 1), R.drawable.ic_ticket_new);
		}
		addMenuEntry(getString(R.string.screensa_lbl_andere_tickets), 0);

		showList(l_View, this);

		return l_View;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.screensa_title_letzte_auswahl));
		getHtdActivity().highlightButton(R.id.btn_TicketKauf);
	}

	/**
	 * A topseller starts the option screens with its preset values (as start function 71).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any position at or past the number of options is the final entry.
		if (position >= topsellers.size()) {
			showFragment(new ProductSelectionFragment());
			return;
		}

		TopsellerOption l_Option = topsellers.get(position);
		int[] l_Params = l_Option.getParams();

		TicketSelection l_Selection = new TicketSelection();
		l_Selection.setOptionTags(l_Params);
		// Copies the option values for kinds 0 to 5, so getOptions must have at least six entries.
		for (int i = 0; i <= 5; i++) {
			l_Selection.setOption(i, l_Option.getOptions()[i]);
		}
		// Stored before the next screen is created, since a ProductSelectionFragment with
		// "nextParams" reads the current selection from FragmentRouter.
		FragmentRouter.setTicketSelection(l_Selection);

		Bundle l_Bundle = new Bundle();
		l_Bundle.putIntArray("nextParams", l_Selection.getNextParams());
		l_Bundle.putString("currTicket", l_Selection.getCurrentTicket());
		// If the array is null or empty the factory opens ProduktReadyFragment; otherwise it opens
		// a ProductSelectionFragment for its first kind.
		showFragment(OptionFragmentFactory.create(l_Bundle, null));
	}

	@Override
	protected String getScreenName() {
		return "LetzteAuswahl";
	}
}
