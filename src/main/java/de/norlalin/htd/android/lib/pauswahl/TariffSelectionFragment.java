/*
 * Lists the tariff names from the data manager's getTariffList(0). A tap opens a
 * ProductSelectionFragment whose only argument is the chosen tariff name, which that screen copies
 * into the new selection. The tariffs list is kept so that the tapped position maps back to the
 * same TariffItem that was shown.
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
import de.norlalin.htd.android.lib.util.TariffItem;

/**
 * Ticket purchase when the catalogue offers several tariffs: choose the tariff, then the product
 * (ProductSelectionFragment with argument "tariffName").
 */
public class TariffSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private List<TariffItem> tariffs = new ArrayList<TariffItem>();

	public TariffSelectionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		// Replaced on each view creation, so the list always matches the menu entries built right
		// after it.
		tariffs = FragmentRouter.getDataManager(getActivity()).getTariffList(0);

		menuEntries = new ArrayList();
		for (TariffItem l_Tariff : tariffs) {
			// 0 is passed where the other screens give a drawable.
			addMenuEntry(l_Tariff.getName(), 0);
		}

		showList(l_View, this);

		return l_View;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.screensa_title_tarif));
		getHtdActivity().highlightButton(R.id.btn_TicketKauf);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductSelectionFragment l_Frag = new ProductSelectionFragment();

		Bundle l_Arguments = new Bundle();
		// No "nextParams" is set, so the product screen treats the tap as the start of a new
		// selection.
		l_Arguments.putString("tariffName", tariffs.get(position).getName());
		l_Frag.setArguments(l_Arguments);

		showFragment(l_Frag);
	}

	@Override
	protected String getScreenName() {
		return "Tarifauswahl";
	}
}
