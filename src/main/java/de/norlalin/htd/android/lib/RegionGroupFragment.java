/*
 * Reads a serialized RegionGroup from the arguments and copies its entries into the list behind a
 * RegionListAdapter. A tap passes the tapped RegionItem to the target fragment's selectRegion, but
 * only when that target is a RegionSelectionFragment. Without the argument the list stays empty,
 * the empty view shows, and the header falls back to the region-change title.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import de.norlalin.htd.android.lib.util.RegionGroup;
import de.norlalin.htd.android.lib.util.RegionItem;

/**
 * The regions of one region group (argument "keyOrgListEntryContainer"). A tap chooses the region
 * the same way as the region selection that opened this screen (its target fragment).
 */
public class RegionGroupFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private RegionGroup group = null;
	/**
	 * Kept as a field because the click handler indexes it by adapter position.
	 */
	private ArrayList entries = new ArrayList();

	public RegionGroupFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		if (getArguments() != null)
			group = (RegionGroup) getArguments().getSerializable("keyOrgListEntryContainer");
		// Cleared first because the list outlives the view, so creating the view again would
		// otherwise duplicate the entries.
		entries.clear();
		if (group != null)
			entries.addAll(group.getEntries());

		ListView l_List = l_View.findViewById(R.id.screens_list);
		l_List.setEmptyView(l_View.findViewById(R.id.screens_empty));
		l_List.setAdapter(new RegionListAdapter(getActivity(), entries, R.layout.regions_row));
		l_List.setOnItemClickListener(this);

		return l_View;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(group != null ? group.getName() : getString(R.string.menu_Regionswechsel));
		getHtdActivity().highlightButton(R.id.btn_Regionen);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any other target, or none, makes the tap do nothing.
		if (getTargetFragment() instanceof RegionSelectionFragment)
			((RegionSelectionFragment) getTargetFragment()).selectRegion((RegionItem) entries.get(position));
	}

	@Override
	protected String getScreenName() {
		return "Regionsgruppe";
	}
}
