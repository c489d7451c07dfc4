/*
 * ArrayAdapter over a string array whose dropdown, when hideFirstItem is set, draws position 0 as
 * an empty, zero-height TextView marked GONE. getView is not overridden, so the closed spinner can
 * still display item 0 while the open list hides it.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class HideFirstItemAdapter extends ArrayAdapter {

	final BaseFragment owner;
	final boolean hideFirstItem;
	
	HideFirstItemAdapter(BaseFragment owner, Context context, int textViewResourceId, String[] objects, boolean hideFirstItem) {
		
		super(context, textViewResourceId, objects);
		
		this.owner = owner;
		this.hideFirstItem = hideFirstItem;
		
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		
		View view;

		if(this.hideFirstItem && position == 0) {
			
			// Hide first row
			TextView tv = new TextView(this.getContext());
			
			view = tv;
			
			// Zero maximum height and GONE together keep the row from taking space in the list.
			tv.setMaxHeight(0);
			
			tv.setVisibility(View.GONE);

			
		} else {
			
			// Pass convertView as null to prevent reuse of special case views
			view = super.getDropDownView(position, null, parent);
			
		}

		// Hide scroll bar
		parent.setVerticalScrollBarEnabled(false);
		
		return view;
		
	}

}
