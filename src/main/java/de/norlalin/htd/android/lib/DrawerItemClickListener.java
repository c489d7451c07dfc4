/*
 * Click handler for the navigation drawer list. It closes the drawer, maps the tapped position to
 * an id through MenuBuilder and asks HTDActivity to switch to that screen.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import de.norlalin.htd.android.lib.util.MenuBuilder;

/**
 * A tap on a drawer entry closes the drawer and switches to the entry's screen.
 */
class DrawerItemClickListener implements AdapterView.OnItemClickListener {

	final HTDActivity activity;
	/**
	 * Must be in the same order as the drawer list, because the clicked position indexes it.
	 */
	final ArrayList items;
	final DrawerLayout drawer;
	final ListView drawerList;

	DrawerItemClickListener(HTDActivity activity, ArrayList items, DrawerLayout drawer, ListView drawerList) {
		this.activity = activity;
		this.items = items;
		this.drawer = drawer;
		this.drawerList = drawerList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		drawer.closeDrawer(drawerList);

		int l_SelectionId = MenuBuilder.getItemId(items.get(position));
		// An id of 0 closes the drawer without switching.
		if (l_SelectionId != 0)
			activity.switchToMenuItem(l_SelectionId);
	}
}
