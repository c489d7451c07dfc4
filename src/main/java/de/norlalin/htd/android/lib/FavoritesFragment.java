/*
 * Lists the favourites stored in RegionDatabase through BaseFragment's menu-entry list. The
 * favorites vector is kept in the same order as menuEntries, so a list position picks the right
 * Favorite. A tap hands the favourite's selection to FragmentRouter's shared TicketSelection and
 * opens the option screen built from its next params and current ticket. A failing apply deletes
 * the favourite and rebuilds the list. A long tap opens a one-entry context dialog whose delete
 * action comes back through onDialogAction, with selectedFavorite and optionsDialog carrying the
 * choice between the two calls.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Vector;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.pauswahl.obj.OptionFragmentFactory;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.ContextMenuCallback;

/**
 * List of the saved favourites. A tap buys the favourite again (option screens), a long tap offers
 * to delete it. A favourite of an old tariff version is deleted with a hint.
 */
public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ContextMenuCallback {

	/**
	 * Reloaded by every fillList; its order must match the menu entries, since both click handlers
	 * index it by list position.
	 */
	private Vector<Favorite> favorites = new Vector<Favorite>();
	private ListView listView = null;
	private View rootView = null;
	/**
	 * Set by the long tap and cleared by onDialogAction whatever the action was, so a later dialog
	 * cannot delete a stale favourite.
	 */
	private Favorite selectedFavorite = null;
	private Dialog optionsDialog = null;

	public FavoritesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View l_View = inflater.inflate(R.layout.htd_frag_screens_list, container, false);

		rootView = l_View;
		// fillList assigns listView, so the long-click listener can only be set after that call.
		fillList();
		listView.setOnItemLongClickListener(this);

		return l_View;
	}

	private void fillList() {
		favorites = RegionDatabase.getInstance(getActivity()).getFavorites();

		// A fresh list, so the entries of an earlier fill are not shown twice after a delete.
		menuEntries = new ArrayList();
		for (Favorite l_Fav : favorites) {
			addMenuEntry(l_Fav.getTitle(), R.drawable.ic_fav);
		}

		// showList gets this fragment as item-click listener; the returned ListView is kept for
		// the long-click registration.
		listView = showList(rootView, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.screensa_menu_favoriten));
		getHtdActivity().highlightButton(R.id.btn_Favoriten);
	}

	/**
	 * Same steps as the start function "buy favourite" (FragmentRouter).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Favorite l_Fav = favorites.get(position);

		// Any result other than 0 from applyFavorite is taken as a favourite that no longer fits,
		// so it is removed instead of opened.
		if (FragmentRouter.getTicketSelection().applyFavorite(l_Fav.getSelection()) == 0) {
			Bundle l_Params = new Bundle();
			l_Params.putIntArray("nextParams", FragmentRouter.getTicketSelection().getNextParams());
			l_Params.putString("currTicket", FragmentRouter.getTicketSelection().getCurrentTicket());
			showFragment(OptionFragmentFactory.create(l_Params, null));
		} else {
			AppDialog.showInfoDialog(getActivity(), R.string.title_Hinweis,
					R.string.err_favorit_alte_tarifversion, R.string.polish_command_ok, null, true);
			RegionDatabase.getInstance(getActivity()).deleteFavorite(l_Fav);
			// Rebuilds favorites and the list together, so positions stay aligned after the
			// removal.
			fillList();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedFavorite = favorites.get(position);
		// The item id is the string resource id itself, which is what onDialogAction compares
		// against.
		optionsDialog = AppDialog.showContextMenuByIds(getActivity(), new int[] { R.string.polish_command_delete },
				new int[] { 0 }, selectedFavorite.getTitle(), this);
		optionsDialog.show();
		// Returning true consumes the long press, so no normal click follows it.
		return true;
	}

	@Override
	public void onDialogAction(Dialog dialog, int index, int itemId, String text) {
		// The dialog identity check ignores callbacks from any other dialog that reports to this
		// fragment.
		if (dialog == optionsDialog && itemId == R.string.polish_command_delete && selectedFavorite != null) {
			RegionDatabase.getInstance(getActivity()).deleteFavorite(selectedFavorite);
			fillList();
		}
		selectedFavorite = null;
		dialog.dismiss();
	}

	@Override
	protected String getScreenName() {
		return "Favoriten";
	}
}
