/*
 * Forwards a tap on a context-menu row to the dialog's contextMenuCallback, passing the position
 * as both index and ID, plus the matching text.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.AdapterView;

final class ContextMenuTextListener implements AdapterView.OnItemClickListener {

	final AppDialog dialog;
	final String[] itemTexts;

	ContextMenuTextListener(AppDialog dialog, String[] itemTexts) {
		this.dialog = dialog;
		this.itemTexts = itemTexts;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position indexes itemTexts directly, so the array must match the list rows in count and
		// order.
		dialog.contextMenuCallback.onDialogAction(dialog, position, position, itemTexts[position]);
	}

}
