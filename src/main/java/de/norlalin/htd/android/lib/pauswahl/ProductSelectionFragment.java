package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.OptionFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.OptionValue;

/**
 * Ticket purchase, first step: choose the product (option kind 0) of the catalogue. The choice
 * starts a new ticket selection that asks the remaining option kinds of the catalogue in the
 * option screens (OptionFragmentFactory). Optional argument "tariffName": the tariff chosen before
 * (TariffSelectionFragment).
 */
public class ProductSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private List products = new ArrayList();

	public ProductSelectionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		products = FragmentRouter.getDataManager(getActivity()).getOptions(0);

		menuEntries = new ArrayList();
		for (Object l_Product : products) {
			HashMap l_Item = new HashMap();
			l_Item.put("icon", R.drawable.ic_ticket_new);
			l_Item.put("title", ((OptionValue) l_Product).getTitle());
			menuEntries.add(l_Item);
		}

		ListView l_List = (ListView) l_View.findViewById(R.id.screens_list);
		l_List.setEmptyView(l_View.findViewById(R.id.screens_empty));
		l_List.setAdapter(new SimpleAdapter(getActivity(), menuEntries, R.layout.menu_row,
				new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user }));
		l_List.setOnItemClickListener(this);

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
		MessageCatalog l_Catalog = FragmentRouter.getDataManager(getActivity());

		// The option kinds the catalogue offers, product first
		int[] l_Tags = new int[6];
		int l_Count = 0;
		for (int l_Tag = 0; l_Tag <= 5; l_Tag++) {
			if (l_Tag == 0 || !l_Catalog.getOptions(l_Tag).isEmpty())
				l_Tags[l_Count++] = l_Tag;
		}
		int[] l_OptionTags = new int[l_Count];
		System.arraycopy(l_Tags, 0, l_OptionTags, 0, l_Count);

		TicketSelection l_Selection = new TicketSelection();
		l_Selection.setOptionTags(l_OptionTags);
		l_Selection.setOption(0, ((OptionValue) products.get(position)).getValue());
		if (getArguments() != null && getArguments().getString("tariffName") != null)
			l_Selection.tariffNames[0] = getArguments().getString("tariffName");
		FragmentRouter.setTicketSelection(l_Selection);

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
