/*
 * Shows one option kind as a list: the kind is the first entry of the "nextParams" argument or 0,
 * and the values come from the data manager's getOptions for that kind. A tap on the product
 * screen (no "nextParams") builds a new TicketSelection from the kinds that have options and
 * stores it in FragmentRouter; later screens reuse the stored one. In both cases the tapped value
 * is written for this screen's kind, and the remaining kinds and the current ticket go to
 * OptionFragmentFactory.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.OptionFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.OptionValue;

/**
 * The ticket selection screen. Without "nextParams": choose the product (option kind 0) of the
 * catalogue, which starts a new ticket selection asking the other option kinds of the catalogue;
 * optional argument "tariffName": the tariff chosen before (TariffSelectionFragment). With
 * "nextParams" (OptionFragmentFactory): the option screen for kind nextParams[0] of the current
 * selection. Each choice goes on with OptionFragmentFactory (the next kind, or ProduktReadyFragment).
 */
public class ProductSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Raw list of OptionValue items; the tapped position indexes into it, so it must stay in step
	 * with the menu entries built from it.
	 */
	private List products = new ArrayList();

	public ProductSelectionFragment() {
	}

	/** The option kind this screen asks: "nextParams"[0], or the product (0) when a new selection starts. */
	private int kind() {
		int[] l_Next = getArguments() != null ? getArguments().getIntArray("nextParams") : null;
		// With nextParams {2, 4} the screen asks kind 2; a missing or empty array means the
		// product, kind 0.
		return l_Next != null && l_Next.length > 0 ? l_Next[0] : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		products = FragmentRouter.getDataManager(getActivity()).getOptions(kind());

		menuEntries = new ArrayList();
		for (Object l_Product : products) {
			addMenuEntry(((OptionValue) l_Product).getTitle(), R.drawable.ic_ticket_new);
		}
		showList(l_View, this);

		return l_View;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.screensa_menu_ticketkauf));
		getHtdActivity().highlightButton(R.id.btn_TicketKauf);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TicketSelection l_Selection = FragmentRouter.getTicketSelection();
		// Only the first screen starts a new selection; later screens write into the one an
		// earlier screen stored.
		if (getArguments() == null || getArguments().getIntArray("nextParams") == null) {
			// The option kinds the catalogue offers, product first
			MessageCatalog l_Catalog = FragmentRouter.getDataManager(getActivity());
			int[] l_Tags = new int[6];
			int l_Count = 0;
			// Kind 0 is always kept, and other kinds only when the catalogue has values for them;
			// options for kinds 2 and 4 only give {0, 2, 4}.
			for (int l_Tag = 0; l_Tag <= 5; l_Tag++) {
				if (l_Tag == 0 || !l_Catalog.getOptions(l_Tag).isEmpty())
					l_Tags[l_Count++] = l_Tag;
			}
			int[] l_OptionTags = new int[l_Count];
			// Trims the six-slot scratch array to the kinds actually found.
			System.arraycopy(l_Tags, 0, l_OptionTags, 0, l_Count);

			l_Selection = new TicketSelection();
			l_Selection.setOptionTags(l_OptionTags);
			// Set by TariffSelectionFragment; without the argument the tariff name slot is left as
			// the new selection has it.
			if (getArguments() != null && getArguments().getString("tariffName") != null)
				l_Selection.tariffNames[0] = getArguments().getString("tariffName");
			FragmentRouter.setTicketSelection(l_Selection);
		}
		// On the first screen kind() is 0, so the product value is written before getNextParams is
		// asked for the kinds still open.
		l_Selection.setOption(kind(), ((OptionValue) products.get(position)).getValue());

		Bundle l_Params = new Bundle();
		l_Params.putIntArray("nextParams", l_Selection.getNextParams());
		l_Params.putString("currTicket", l_Selection.getCurrentTicket());
		showFragment(OptionFragmentFactory.create(l_Params, null));
	}

	@Override
	protected String getScreenName() {
		return "Produktauswahl";
	}
}
