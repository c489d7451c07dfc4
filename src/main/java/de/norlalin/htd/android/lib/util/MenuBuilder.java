/*
 * Builds the navigation drawer entries as a list of raw HashMaps, one per entry, each holding a
 * title, an icon resource id and a selection id. The fixed entries come first in a set order,
 * followed by up to two optional ones that depend on the catalogue and the manifest configuration.
 * Entries without a view id use the string resource id of their title as their selection id, so
 * those ids share one int space with the R.id values. getItemId reads any entry's id back the same
 * way.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ConfigFlags;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the entries of the navigation drawer (and the start page). Each entry is a map with
 * "title" (String) and "icon" (drawable id, 0 = none) for the row layout menu_row and "id", the
 * selection id that HTDActivity.switchToMenuItem handles.
 */
public class MenuBuilder {

	public static final String KEY_TITLE = "title";
	public static final String KEY_ICON = "icon";
	public static final String KEY_ID = "id";

	private MenuBuilder() {
	}

	public static ArrayList buildMenuItems(Context context) {
		ArrayList items = new ArrayList();

		// Home, messages and account get icon 0, which means no icon.
		addItem(items, context.getString(R.string.screensa_menu_home), 0, R.id.btn_Home);
		addItem(items, context.getString(R.string.screensa_menu_ticketkauf), R.drawable.ic_ticket_new, R.id.btn_TicketKauf);
		addItem(items, context.getString(R.string.screensa_menu_gekaufte_tickets), R.drawable.ic_eintrag, R.id.btn_GekaufteTickets);
		addItem(items, context.getString(R.string.screensa_menu_favoriten), R.drawable.ic_fav, R.id.btn_Favoriten);
		addItem(items, context.getString(R.string.screensa_menu_auskunft), R.drawable.ic_info, R.id.btn_Auskunft);
		addItem(items, context.getString(R.string.screensa_menu_mitteilungen), 0, R.id.btn_Mitteilungen);
		addItem(items, context.getString(R.string.screensa_menu_konto), 0, R.id.btn_Konto);
		addItem(items, context.getString(R.string.menu_Regionswechsel), R.drawable.ic_region_ext, R.id.btn_Regionen);
		addItem(items, context.getString(R.string.screensa_menu_hilfe), R.drawable.ic_dialog_info, R.id.btn_Hilfe);
		// From here on the selection id is the title's string resource id, not a view id.
		addItem(items, context.getString(R.string.btn_direktkauf), 0, R.string.btn_direktkauf);
		addItem(items, context.getString(R.string.pay_credicard_3d), 0, R.string.pay_credicard_3d);
		addItem(items, context.getString(R.string.title_assign_token), 0, R.string.title_assign_token);
		addItem(items, context.getString(R.string.menu_Facebook), 0, R.string.menu_Facebook);
		addItem(items, context.getString(R.string.menu_Twitter), 0, R.string.menu_Twitter);
		addItem(items, context.getString(R.string.screensa_menu_ext_regionen), 0, R.id.btn_ExtRegionen);

		// Optional link of the tariff catalogue
		AgbInfo indiv = MessageCatalog.getInstance(context).getIndividualMenu();
		// The catalogue entry appears only when the active catalogue has a menu element with a
		// non-empty url; its title comes from the catalogue, not from a resource.
		if (indiv != null && StringUtils.isNotEmpty(indiv.getUrl()))
			addItem(items, indiv.getText(), 0, R.id.btn_Indiv);

		// Back to the calling app, when the manifest names it
		if (StringUtils.isNotEmpty(new ConfigFlags(context).getValue("finishButtonIntentClass")))
			addItem(items, context.getString(R.string.screensa_menu_finish), 0, R.id.btn_Finish);

		return items;
	}

	/**
	 * Selection id of an entry built by buildMenuItems, or 0.
	 */
	public static int getItemId(Object item) {
		// The cast fails for anything that is not a HashMap; a missing or non-Integer id gives 0.
		Object id = ((HashMap) item).get(KEY_ID);
		return id instanceof Integer ? ((Integer) id).intValue() : 0;
	}

	private static void addItem(ArrayList items, String title, int iconId, int selectionId) {
		// Raw map with boxed ints, matching the keys that getItemId and the menu_row layout read.
		HashMap item = new HashMap();
		item.put(KEY_TITLE, title);
		item.put(KEY_ICON, Integer.valueOf(iconId));
		item.put(KEY_ID, Integer.valueOf(selectionId));
		items.add(item);
	}
}
