/*
 * Forwards a tap on a context-menu row to the dialog's contextMenuCallback, with the row position,
 * the int at that position in itemIds, and no text.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.AdapterView;

final class ContextMenuIndexListener implements AdapterView.OnItemClickListener {

	final AppDialog dialog;
	final int[] itemIds;

	ContextMenuIndexListener(AppDialog dialog, int[] itemIds) {
		this.dialog = dialog;
		this.itemIds = itemIds;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The callback is read at tap time, so it may be set on the dialog after this listener is
		// attached.
		dialog.contextMenuCallback.onDialogAction(dialog, position, itemIds[position], null);
	}

}
