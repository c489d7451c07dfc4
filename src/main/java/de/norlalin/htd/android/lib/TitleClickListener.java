/*
 * Toggles the drawer panel from the title bar: if the given list is open it is closed, otherwise
 * it is opened.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

/**
 * A tap on the title bar opens the drawer, or closes it when open.
 */
class TitleClickListener implements View.OnClickListener {

	final DrawerLayout drawer;
	/**
	 * The drawer child used for the open check, the open call and the close call, so all three act
	 * on the same panel.
	 */
	final ListView drawerList;

	TitleClickListener(DrawerLayout drawer, ListView drawerList) {
		this.drawer = drawer;
		this.drawerList = drawerList;
	}

	@Override
	public void onClick(View v) {
		if (drawer.isDrawerOpen(drawerList))
			drawer.closeDrawer(drawerList);
		else
			drawer.openDrawer(drawerList);
	}
}
