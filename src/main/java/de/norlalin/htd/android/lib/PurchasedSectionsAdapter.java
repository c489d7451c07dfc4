/*
 * Renders TicketItem rows for a list of purchased sections. getView inflates a row or reuses a
 * recycled one through its PurchasedSectionHolder, builds the title from attribute keys 01 to 04
 * of the item's #-separated attribute string, and sets the subtitle to the remaining and total
 * count.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.dbobj.TicketItem;

public class PurchasedSectionsAdapter extends ArrayAdapter {


	/**
	 * Overwritten on each getView call; it holds whichever item was rendered last.
	 */
	TicketItem currentItem = null;
	
	public PurchasedSectionsAdapter(Context context, List items,
			int textViewResourceId) {
		super(context, textViewResourceId, items);
	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PurchasedSectionHolder holder;
		
		if (convertView == null) {
			
			holder = new PurchasedSectionHolder(this);
			
			convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.gekaufte_abschnitte_listitem, null);
		
			holder.titleView    = convertView.findViewById(R.id.text1);
			holder.iconView     = convertView.findViewById(R.id.imageView1);
			holder.subtitleView = convertView.findViewById(R.id.text2);
			
	        convertView.setTag(holder);
	        
		} else {
			
			holder = (PurchasedSectionHolder)convertView.getTag();
			
		}

		this.currentItem = (TicketItem)this.getItem(position);
		
        holder.iconView.setImageResource(R.drawable.ic_ticket_new);
        
        String sectionString = this.currentItem.getAttributeString();
        
        HashMap<String, String> attributes = new HashMap<String, String>();
        
        // segments after the first one are key=value pairs
        String[] segments = sectionString.split("#");
        
        // Example: "X#01=Tarif#02=A#03#04=Zone" skips "X" and pads "03" to an empty value, as a
        // segment like "a=b=c" would also be, so the title becomes "Tarif A Zone".
        for(int i = 1; i < segments.length; i++) {
     
        	String[] attribute = segments[i].split("=");
        	
        	if(attribute.length != 2) {
        		
        		attribute = new String[]{attribute[0], ""};
        		
        	}
        	
        	attributes.put(attribute[0], attribute[1]);
        	
        	
        }
        
        String titleString = "";
        
        titleString = appendPart(titleString, 
        		                 attributes, "01");

        titleString = appendPart(titleString, 
        		                 attributes, "02");
        
        titleString = appendPart(titleString, 
        		                 attributes, "03");
        
        titleString = appendPart(titleString, 
        		                 attributes, "04");

        holder.titleView.setText(titleString);
        
        String remainingLabel = this.getContext().getString(R.string.abschnitte_noch);
        
        String subTiteString = remainingLabel + " ";
        
        // With 10 total and 3 used, the subtitle reads the abschnitte_noch label, 7 / 10, then the
        // abschnitte_verfuegbar label.
        int rest = this.currentItem.getTotalCount() - this.currentItem.getUsedCount();
        
        subTiteString += rest;
        
        subTiteString += " / " + this.currentItem.getTotalCount();
        
        subTiteString += " " + this.getContext().getString(R.string.abschnitte_verfuegbar);
        
        holder.subtitleView.setText(subTiteString);

 
		return convertView;
	}

	/**
	 * A missing or empty value leaves the title unchanged; otherwise the value is appended after a
	 * space and the whole string trimmed, which drops the leading space when the title started
	 * empty.
	 */
	private String appendPart(String oldValue, HashMap map, String key) {

		String value = (String)map.get(key);
		
		if(value != null && value.length() != 0) {
		
			oldValue += " " + value;
		
			return oldValue.trim();
			
		} else {
			
			return oldValue;
			
		}
		
	}
	
}
