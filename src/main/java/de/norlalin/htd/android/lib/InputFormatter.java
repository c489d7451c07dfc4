/*
 * Holds the state shared by formatters that rewrite an EditText while the user types, so each
 * subclass compares against the same last formatted text.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Base of text watchers that reformat their field while the user types. previousText is the text
 * after the last formatting; updating is set while the watcher changes the text itself.
 */
public abstract class InputFormatter {

	protected EditText editText;
	protected String previousText = "";
	protected boolean updating = false;
	protected boolean skipDeletionCheck = false;

	/**
	 * True when the text differs from the last formatted one and so must be formatted.
	 */
	protected boolean shouldProcess(Editable s, TextWatcher watcher) {
		// The whole text is compared, so an edit that leaves exactly the last formatted text is
		// not processed again.
		return !s.toString().equals(previousText);
	}
}
