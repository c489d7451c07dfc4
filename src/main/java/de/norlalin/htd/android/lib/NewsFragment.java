/*
 * Creates the list view, then starts the news request once the activity exists, with this fragment
 * as UpdateStepListener. Both callbacks end in showEntries: onComplete clears the entries, and
 * onMessage splits the answer into one row per non-blank line. A null entry list is left to
 * ensureMenuEntries, which supplies the "no entries" row.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;

import de.norlalin.htd.android.lib.update.UpdateStepListener;
import de.norlalin.htd.android.lib.update.UpdateManager;

/**
 * The service messages for the registered mobile number (footer button btn_Mitteilungen, start
 * function 6). UpdateManager.requestNews sends "web.ManageNewsProcess"; the answer's message text
 * arrives in onMessage, one message per line. Without messages (or without a registered number)
 * onComplete shows the "no entries" row.
 */
public class NewsFragment extends BaseFragment implements UpdateStepListener {

	private ListView listView = null;

	public NewsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_list, container, false);
		listView = view.findViewById(R.id.main_listview);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This fragment is the listener, so the answer comes back through onComplete or onMessage.
		UpdateManager updateManager = new UpdateManager(getActivity(), this);
		updateManager.requestNews(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.title_news));
	}

	@Override
	public void onComplete() {
		menuEntries = null;
		showEntries();
	}

	@Override
	public void onMessage(String message) {
		menuEntries = new ArrayList();
		// Blank lines and surrounding spaces are dropped: "A\n\n B " gives the rows "A" and "B".
		for (String line : message.split("\n")) {
			if (line.trim().length() > 0)
				addMenuEntry(line.trim(), 0);
		}
		// An answer with only blank lines is handled like no answer, so the empty row appears.
		if (menuEntries.isEmpty())
			menuEntries = null;
		showEntries();
	}

	private void showEntries() {
		// The answer may come after the screen was left.
		if (getActivity() == null || listView == null)
			return;

		ensureMenuEntries();
		// Maps each entry's "title" and "icon" keys to the row's text and image views; message
		// rows carry icon 0.
		listView.setAdapter(new SimpleAdapter(getActivity(), menuEntries, R.layout.menu_row,
				new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user }));
	}

	@Override
	protected String getScreenName() {
		return "News";
	}
}
