/*
 * Caches the four child views of one region row so RegionListAdapter looks them up once per
 * inflated view; stored as that view's tag.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RegionRowHolder {

    public ImageView userIcon;
    public ImageView arrowView;
    public TextView titleView;
    public ImageButton infoButton;

    final RegionListAdapter adapter;

    public RegionRowHolder(RegionListAdapter adapter) {
        this.adapter = adapter;
        userIcon = null;
        arrowView = null;
        titleView = null;
        infoButton = null;
    }

}
