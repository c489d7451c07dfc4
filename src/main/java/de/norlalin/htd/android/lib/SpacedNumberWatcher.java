/*
 * Formats an EditText into groups of four digits separated by spaces, clearing any error shown as
 * the text changes. afterTextChanged runs only when the inherited shouldProcess allows it, and
 * works with the inherited previousText, updating and skipDeletionCheck state. On a deletion it
 * drops a trailing separator and shortens over-long groups. It then walks the text: every fifth
 * position gets a space before a digit, and any other non-digit is removed.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Numerische 4er Gruppen
 *  
 */
public class SpacedNumberWatcher extends InputFormatter implements TextWatcher {

	public SpacedNumberWatcher(EditText myedittext) {
		this.editText = myedittext;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		editText.setError(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		  if (shouldProcess(s, this)) {
	        	boolean delete = (!skipDeletionCheck) && previousText.length() > s.length();
	        	
	        	if (delete && !updating) {	
	        		// Deleting the last digit of "1234 5" leaves "1234 ", which is 5 long and ends
	        		// in a space, so the space is removed too, giving "1234".
	        		if (s.length()>0 && s.length()%5 == 0 && ' ' == s.charAt(s.length() - 1)) {
	        			updating = true;
	        			s.delete(s.length()-1, s.length());
	        		}
	        		
	        		 String[] sections = TextUtils.split(s.toString(), String.valueOf(' '));
	        		 
	        		 // Erlaubt keine mehr als 4 Ziffern Prefix-Laenge!!!
	        		 for (int i=0; i<sections.length; i++) {
	        			 if (sections[i].length() > 4) {
	        				 // Group i starts at i*5, so pos is that group's fourth character;
	        				 // deleting it shortens a five-digit group back to four.
	        				 int pos = i*5+3;
	        				 updating = true;
	        				 s.delete(pos, pos+1);
	        			 }
	        		 }
	        	} 
	        	else
	        		updating = false;
	        	

		        for (int i=0; i<s.length(); i++) {
		        	char c = s.charAt(i);
		        	
		        	// With "12345", i=4 holds the digit '5', so a space is inserted there, giving
		        	// "1234 5". This happens only while there are at most four groups.
		        	if ((i+1)%5 == 0) {
			        	if (Character.isDigit(c)) {
			        		 String[] sections = TextUtils.split(s.toString(), String.valueOf(' '));
    	            		 
	        				// Erlaubt hoechstens 4 Gruppen!!!
		        			if (sections.length <= 4) {
				        		updating = true;
				        		s.insert(i, String.valueOf(' '));	
		        			}
			        	}
		        	} 
		        	else {
		        		if (!Character.isDigit(c)) {
		        			updating = true;
				        	s.delete(i, i+1);
		        		}
		        	}
		        }
		        // Stored so the next call can tell a deletion from an insertion by comparing
		        // lengths.
		        previousText = s.toString();
		  }
	}

}
