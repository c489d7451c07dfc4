/*
 * View holder that PurchasedSectionsAdapter creates for each newly inflated row and stores as the
 * row's tag, so recycled rows reuse its title, subtitle and icon views.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class PurchasedSectionHolder {

	final PurchasedSectionsAdapter adapter;
	
	public TextView titleView = null;
	
	public TextView subtitleView = null;

	public ImageView     iconView  = null;
	
	public PurchasedSectionHolder(PurchasedSectionsAdapter adapter) {
		
		this.adapter = adapter;
		
    	titleView    = null;
    	subtitleView = null;
        iconView     = null;
		
	}
	
}
