/*
 * Helpers that build the shared frame of the companion fragments: a titled, padded vertical
 * layout, and a vertical row list inside a ScrollView that the fragments fill and clear.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;

/**
 * The frame the companion's screens share: a padded vertical layout with the title on top, and a
 * scrolled list of rows.
 */
final class Screens
{
	/**
	 * Only static helpers; no instances.
	 */
	private Screens()
	{
	}

	/** Vertical layout (16 dp padding) starting with the title of the I18n key. */
	static LinearLayout titled(Fragment fragment, String titleKey)
	{
		LinearLayout layout = new LinearLayout(fragment.getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels; at density 1.5 the padding is 24 px on each side.
		int padding = (int) (16 * fragment.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(fragment.getActivity());
		title.setText(I18n.get(titleKey));
		title.setTextSize(20);
		layout.addView(title);
		return layout;
	}

	/** Adds a scrolled vertical list to the layout; returns the list. */
	static LinearLayout addList(LinearLayout layout)
	{
		ScrollView scroll = new ScrollView(layout.getContext());
		LinearLayout list = new LinearLayout(layout.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		// The rows go into this inner layout, the ScrollView's single child, so a long list
		// scrolls under the title and search fields.
		scroll.addView(list);
		layout.addView(scroll);
		return list;
	}
}
