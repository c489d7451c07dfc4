/*
 * Builds each sidebar row as a single TextView whose text is the item's I18n label and whose left
 * compound drawable is the item's icon. Only SidebarMenuItem entries carry an icon; plain
 * SidebarItem rows get none.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;

/**
 * Rows of the sidebar: the translated label with the entry's icon on its left.
 */
public class SidebarAdapter extends ArrayAdapter<SidebarItem>
{
	public SidebarAdapter(Context context)
	{
		// Resource id 0 is passed because getView builds its rows itself, so no layout is
		// inflated.
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		// 12 dp converted to pixels, e.g. 24 at density 2.0, used for both the padding and the
		// icon gap.
		int padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablePadding(padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextSize(16);

		SidebarItem item = getItem(position);
		row.setText(I18n.get(item.getLabelKey()));
		int icon = item instanceof SidebarMenuItem ? ((SidebarMenuItem) item).getIconDrawableId() : 0;
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return row;
	}
}
