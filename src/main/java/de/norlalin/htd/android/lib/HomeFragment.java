/*
 * Builds the start-page list from MenuBuilder's drawer items and drops the start-page item itself.
 * A tap asks the activity to switch to the chosen item's id, so navigation runs the same way as a
 * drawer tap.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Iterator;

import de.norlalin.htd.android.lib.util.MenuBuilder;

/**
 * Start page ("more" menu): lists the entries of the drawer menu; a tap opens the entry's screen.
 */
public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public HomeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		// Same entries as the drawer, without the start page itself
		menuEntries = MenuBuilder.buildMenuItems(getActivity());
		// Removal goes through the iterator because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		for (Iterator i = menuEntries.iterator(); i.hasNext();) {
			if (MenuBuilder.getItemId(i.next()) == R.id.btn_Home)
				i.remove();
		}

		showList(l_View, this);

		return l_View;
	}

	@Override
	public void onResume() {
		super.onResume();
		// null clears the header message, since the start page shows no title.
		showMessage(null);
		getHtdActivity().highlightButton(R.id.btn_Home);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int l_SelectionId = MenuBuilder.getItemId(menuEntries.get(position));
		// An id of 0 means the entry has no target, so the tap is ignored.
		if (l_SelectionId != 0)
			getHtdActivity().switchToMenuItem(l_SelectionId);
	}

	@Override
	protected String getScreenName() {
		return "Startseite";
	}
}
