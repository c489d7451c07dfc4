package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

/**
 * Receives the entry tapped in a context menu dialog (AppDialog.showContextMenuByIds /
 * showContextMenuByTexts).
 */
public interface ContextMenuCallback {

	/**
	 * @param dialog the context menu dialog
	 * @param index position of the tapped entry
	 * @param itemId string resource id of the entry (menu by ids), or the position (menu by texts)
	 * @param text text of the entry (menu by texts), or null
	 */
	void onDialogAction(Dialog dialog, int index, int itemId, String text);
}
