/*
 * Renders a list that mixes RegionItem and RegionGroup entries into regions_row views, caching
 * child views in RegionRowHolder. The active region id is read once from preferences in the
 * constructor, so a later change shows only in a new adapter. Each row is reset before binding;
 * items then get the selected or plain style and an info button when they carry info text, while
 * groups get an arrow.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegionGroup;
import de.norlalin.htd.android.lib.util.RegionItem;

public class RegionListAdapter extends ArrayAdapter {
    private final String logTag = "RegionsauswahlListImpl";
    Context context;
    int activeKvp;

    public RegionListAdapter(Context context, List values, int rowResourceId) {
        super(context, rowResourceId, values);
        this.context = context;
        // -1 when no region is stored; only ids of 0 or more are compared, so then no row is
        // highlighted.
        activeKvp = PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RegionRowHolder holder;

        if (convertView == null) {
            holder = new RegionRowHolder(this);
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.regions_row, null);
            // Locate the TextViews in regions_row.xml
            holder.titleView = convertView.findViewById(R.id.txt_title);
            // Locate the ImageView in regions_row.xml
            holder.userIcon = convertView.findViewById(R.id.img_user);
            holder.arrowView = convertView.findViewById(R.id.arrow);
            // A new row starts with no end drawable, a hidden arrow and a hidden info button, the
            // same state a recycled row is reset to below.
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.arrowView.setVisibility(View.GONE);
            holder.infoButton = convertView.findViewById(R.id.info_btn);
            holder.infoButton.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (RegionRowHolder) convertView.getTag();
            // Recycled rows may come from either item type or the active region, so the arrow,
            // info button, end drawable, icon and text style are reset first.
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.arrowView.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);
            holder.titleView.setTextAppearance(getContext(), R.style.itemText);
            holder.userIcon.setImageResource(R.drawable.ic_region_no);
        }

        Object value = getItem(position);

        if (value instanceof RegionItem) {
            final RegionItem regionItem = (RegionItem) value;
            holder.titleView.setText(regionItem.getName());
            // These repeat the reset so an item row never keeps group decorations.
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.arrowView.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);

            try {
                final int kvp = regionItem.getId();
                // For a negative kvp, the icon and text style stay as reset above.
                if (kvp >= 0) {
                    // E.g. with activeKvp 5, an item with id 5 gets ic_region_ext and the selected
                    // style, while id 7 gets the plain look.
                    if (activeKvp == kvp) {
                        holder.userIcon.setImageResource(R.drawable.ic_region_ext);
                        holder.titleView.setTextAppearance(getContext(), R.style.itemSelectedText);
                    } else {
                        holder.titleView.setTextAppearance(getContext(), R.style.itemText);
                        holder.userIcon.setImageResource(R.drawable.ic_region_no);
                    }
                }
                // The listener is replaced on every bind, so a recycled button opens the current
                // item's text rather than an earlier row's.
                if (regionItem != null && regionItem.getInfo() != null && !regionItem.getInfo().isEmpty()) {
                    holder.infoButton.setVisibility(View.VISIBLE);
                    holder.infoButton.setOnClickListener(new InfoButtonClickListener(this, regionItem));
                } else {
                    holder.infoButton.setVisibility(View.GONE);
                }

            } catch (NumberFormatException e) {
            }
        } else {
            if (value instanceof RegionGroup) {
                RegionGroup regionGroup = (RegionGroup) value;
                holder.titleView.setText(regionGroup.getName());
                // Groups use the no-region icon whatever activeKvp is.
                holder.userIcon.setImageResource(R.drawable.ic_region_no);

                // Gruppen ohne Info-Button zeigen den Pfeil
                if (holder.infoButton.getVisibility() == View.GONE) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);
                }
            }
        }

        return convertView;
    }
}
