/*
 * Wraps one SQLite file behind a process-wide singleton with typed reads and writes for regions,
 * their downloaded files, purchased tickets with their item rows, per-region favourites and a
 * key/value settings table. Every method opens the database through getReadableDatabase or
 * getWritableDatabase on each call and closes its cursors in finally blocks, so callers hold no
 * handles. Multi-row writes, such as region lists or a ticket with its items, run in one
 * transaction, so a failure leaves the old rows. Favourite lookups depend on ActiveKvpHolder's
 * current region, and addFavorite(int) depends on FragmentRouter's current ticket selection.
 */
package de.norlalin.htd.android.lib.database;

import java.util.Vector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Region;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.dbobj.TicketEntry;
import de.norlalin.htd.android.lib.dbobj.TicketItem;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppInitializer;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.RegionItem;

/**
 * The library's local store (SQLite): regions with their downloaded tariff catalogue and files
 * (style, template, logo, file list), purchased tickets with their sections, favourites and a
 * key/value store ("uid", "agbs", "pkvp").
 */
public class RegionDatabase extends SQLiteOpenHelper {

	private static final String TAG = "RegionDatabase";
	private static final String DB_NAME = "htd_regions.db";
	/**
	 * Any increase makes onUpgrade drop every table, losing the regions and the user data alike.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Must list every table that onCreate makes; otherwise onUpgrade and recreate leave a table
	 * behind, and its plain CREATE TABLE then fails.
	 */
	private static final String[] TABLES = { "regions", "files", "tickets", "ticket_items", "favorites", "settings" };

	/**
	 * Shared by all callers; getInstance is synchronized so two threads cannot build it twice.
	 */
	private static RegionDatabase instance;

	private final Context appContext;

	private RegionDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		appContext = context;
	}

	/**
	 * The single instance (one per application context); a null context falls back to the
	 * application context.
	 */
	public static synchronized RegionDatabase getInstance(Context context) {
		// A null context falls back to the stored app context; if that is null too, an existing
		// instance is kept, because replacement requires c != null.
		Context c = context != null ? context.getApplicationContext() : AppInitializer.getAppContext();
		// A different application context replaces the instance.
		if (instance == null || (c != null && c != instance.appContext)) {
			instance = new RegionDatabase(c);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE regions (id INTEGER PRIMARY KEY, name TEXT, info TEXT, url TEXT, override_url TEXT, "
				+ "subregions TEXT, inactive INTEGER DEFAULT 0, stored INTEGER DEFAULT 0, selected INTEGER DEFAULT 0, "
				+ "template_version TEXT DEFAULT '', region_data TEXT, tariff_data TEXT)");
		db.execSQL("CREATE TABLE files (kvp INTEGER, type TEXT, data BLOB, PRIMARY KEY(kvp, type))");
		db.execSQL("CREATE TABLE tickets (ticket_id TEXT PRIMARY KEY, kvp INTEGER, title TEXT, valid_from TEXT, "
				+ "valid_to TEXT, price TEXT, data TEXT)");
		db.execSQL("CREATE TABLE ticket_items (ticket_id TEXT, attributes TEXT, total INTEGER, used INTEGER)");
		db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY, kvp INTEGER, title TEXT, selection TEXT, "
				+ "tariff_version TEXT)");
		db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores the version numbers: every upgrade is a full wipe and rebuild.
		for (String t : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + t);
		}
		onCreate(db);
	}

	// ---------------------------------------------------------------- key/value store

	/** The stored value, "" when the key is missing. */
	public String getValue(String key) {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key = ?", new String[] { key });
		try {
			// A missing row and a stored SQL NULL both come back as "".
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public void setValue(String key, String value) {
		ContentValues v = new ContentValues();
		v.put("key", key);
		v.put("value", value);
		// CONFLICT_REPLACE on the key primary key makes this an upsert, with one row per key.
		getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Ends the session: forgets the user id. */
	public void logout() {
		getWritableDatabase().delete("settings", "key = ?", new String[] { "uid" });
	}

	/** Forgets the user id of an old login: one other than the registered number (REG_MOB) of the new login. */
	public void deleteUid() {
		String mobile = de.norlalin.htd.android.lib.util.PreferenceStore.getPreferences().getString("REG_MOB", "");
		// A uid whose value equals the registered number is kept, so only a uid from a different
		// login goes; a uid stored as SQL NULL never matches <> and stays too.
		getWritableDatabase().delete("settings", "key = ? AND value <> ?", new String[] { "uid", mobile });
	}

	/** Wipes all user data (key/value store, tickets, favourites); the regions and their data stay. */
	public void clear() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("settings", null, null);
		db.delete("tickets", null, null);
		db.delete("ticket_items", null, null);
		db.delete("favorites", null, null);
	}

	/** Drops all tables and creates them empty, as on a first start: regions, their data and all user data. */
	public void recreate() {
		// Passing the current version twice runs onUpgrade's drop-and-create without a real
		// version change.
		onUpgrade(getWritableDatabase(), DB_VERSION, DB_VERSION);
	}

	// ---------------------------------------------------------------- regions

	/** Number of regions whose data is stored (enabled). */
	public int getRegionCount() {
		// Counts only regions flagged stored, not every listed one.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM regions WHERE stored = 1", null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** The region row, or an empty Region when there is none. */
	public Region getRegion(int kvpId) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT id, name, url, region_data, tariff_data FROM regions WHERE id = ?",
				new String[] { String.valueOf(kvpId) });
		try {
			if (c.moveToFirst()) {
				// Column order in the SELECT must match the parameter order of the Region
				// constructor.
				return new Region(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
			}
			// Never returns null, so callers such as loadTariffs can chain getters without a
			// check.
			return new Region();
		} finally {
			c.close();
		}
	}

	/** All region rows as RegionItem. */
	public Vector getRegionItems() {
		// Every item gets -1 as its active id.
		return getRegionEntries(-1);
	}

	/** All region rows as RegionItem, each with the given active id. */
	public Vector getRegionEntries(int activeId) {
		Vector<RegionItem> v = new Vector<RegionItem>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, name, info, url, override_url, subregions, inactive, "
				+ "stored FROM regions ORDER BY name", null);
		try {
			// ORDER BY name gives alphabetical order, and SQLite sorts null names first.
			while (c.moveToNext()) {
				RegionItem item = new RegionItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getString(5), c.getInt(6) != 0, c.getInt(7) != 0);
				item.setActiveId(activeId);
				v.add(item);
			}
		} finally {
			c.close();
		}
		return v;
	}

	/** Stores a region list from the server; a row's stored flag and data are kept. */
	public void storeRegions(Vector regionItems) {
		if (regionItems == null) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Object o : regionItems) {
				// An item that is not a RegionItem throws ClassCastException and rolls back the
				// whole batch, since setTransactionSuccessful is not reached.
				RegionItem r = (RegionItem) o;
				ContentValues v = new ContentValues();
				v.put("name", r.getName());
				v.put("info", r.getInfo());
				v.put("url", r.getUrl());
				v.put("override_url", r.getOverrideUrl());
				v.put("subregions", r.getSubregionString());
				v.put("inactive", r.isInactive() ? 1 : 0);
				// Update first and insert only when no row matched; this keeps the columns not in
				// v (stored, selected, region and tariff data), which INSERT OR REPLACE would
				// reset.
				if (db.update("regions", v, "id = ?", new String[] { String.valueOf(r.getId()) }) == 0) {
					v.put("id", r.getId());
					db.insert("regions", null, v);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Sets the stored/enabled flag of a region (false: its data must be downloaded again). */
	public void setKvpEnabled(int kvpId, boolean enabled) {
		ContentValues v = new ContentValues();
		v.put("stored", enabled ? 1 : 0);
		getWritableDatabase().update("regions", v, "id = ?", new String[] { String.valueOf(kvpId) });
	}

	/** Deletes all region rows except the active one (before the list is loaded again). */
	public void resetRegions(int activeKvp) {
		// The other rows lose their stored flag and downloaded data as well, so those regions must
		// be downloaded again.
		getWritableDatabase().delete("regions", "id <> ?", new String[] { String.valueOf(activeKvp) });
	}

	/** Marks this region as the selected one. */
	public void selectKvp(int kvpId) {
		SQLiteDatabase db = getWritableDatabase();
		// One statement also clears every other row's flag, so at most one region is selected
		// afterwards; an unknown id leaves none selected.
		db.execSQL("UPDATE regions SET selected = CASE WHEN id = ? THEN 1 ELSE 0 END", new Object[] { kvpId });
	}

	/**
	 * Stores the downloaded tariff catalogue XML of a region (creating the row if needed) and
	 * marks the region stored. For the download chain's response handler.
	 */
	public void storeTariffData(int kvpId, String xml) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("tariff_data", xml);
		v.put("stored", 1);
		// Same update-then-insert pattern as storeRegions; a row inserted here has no name until a
		// region list supplies one.
		if (db.update("regions", v, "id = ?", new String[] { String.valueOf(kvpId) }) == 0) {
			v.put("id", kvpId);
			db.insert("regions", null, v);
		}
	}

	/** Stores region data (passed to FragmentRouter.setRegionData) of a stored region. */
	public void setRegionData(int kvpId, String data) {
		ContentValues v = new ContentValues();
		v.put("region_data", data);
		// Only updates, so nothing is written for an id without a row.
		getWritableDatabase().update("regions", v, "id = ?", new String[] { String.valueOf(kvpId) });
	}

	/** Fills out with the stored tariff catalogue of the region (one XML string), if any. */
	public void loadTariffs(int kvpId, Vector out) {
		String data = getRegion(kvpId).getTariffData();
		// At most one string is added, and a null catalogue adds nothing.
		if (data != null && out != null) {
			out.add(data);
		}
	}

	/** The stored template version, "" when unknown. */
	public String getTemplateVersion(int kvpId) {
		Cursor c = getReadableDatabase().rawQuery("SELECT template_version FROM regions WHERE id = ?",
				new String[] { String.valueOf(kvpId) });
		try {
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public void setTemplateVersion(int kvpId, String version) {
		ContentValues v = new ContentValues();
		v.put("template_version", version);
		getWritableDatabase().update("regions", v, "id = ?", new String[] { String.valueOf(kvpId) });
	}

	// ---------------------------------------------------------------- downloaded files

	/** Stores a downloaded file of a region; type: "style", "template", "logo" or "filelist". */
	public void storeFile(int kvpId, String type, byte[] data) {
		ContentValues v = new ContentValues();
		v.put("kvp", kvpId);
		v.put("type", type);
		v.put("data", data);
		// The (kvp, type) primary key with CONFLICT_REPLACE keeps one file per type and region,
		// and a new download overwrites the old one.
		getWritableDatabase().insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored file, or null. */
	public byte[] getFile(int kvpId, String type) {
		Cursor c = getReadableDatabase().rawQuery("SELECT data FROM files WHERE kvp = ? AND type = ?",
				new String[] { String.valueOf(kvpId), type });
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- tickets

	/** Stores (or replaces) a purchased ticket with its sections. */
	public boolean addTicket(Ticket t) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues v = new ContentValues();
			v.put("ticket_id", t.getTicketId());
			v.put("kvp", t.getKvp());
			v.put("title", t.getTitle());
			v.put("valid_from", t.getValidFrom());
			v.put("valid_to", t.getValidTo());
			v.put("price", t.getPrice());
			v.put("data", t.getText());
			// Replacing the ticket row alone would leave its old items, so they are deleted and
			// rewritten in the same transaction.
			db.insertWithOnConflict("tickets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
			db.delete("ticket_items", "ticket_id = ?", new String[] { t.getTicketId() });
			// Every call rewrites all items, so the used counts come from the Ticket object, not
			// from the table.
			for (TicketItem item : t.getItems()) {
				ContentValues iv = new ContentValues();
				iv.put("ticket_id", t.getTicketId());
				iv.put("attributes", item.getAttributeString());
				iv.put("total", item.getTotalCount());
				iv.put("used", item.getUsedCount());
				db.insert("ticket_items", null, iv);
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/** Ids of the purchased tickets. */
	public Vector<String> getTicketIds() {
		Vector<String> v = new Vector<String>();
		// A replace deletes and reinserts the row, so a ticket that is stored again moves to the
		// end of this rowid order.
		Cursor c = getReadableDatabase().rawQuery("SELECT ticket_id FROM tickets ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				v.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return v;
	}

	/** All purchased tickets. */
	public Vector<Ticket> getTickets() {
		Vector<Ticket> v = new Vector<Ticket>();
		// One query runs per ticket after the id query; a ticket deleted in between is skipped
		// through the null check.
		for (String id : getTicketIds()) {
			Ticket t = getTicket(id);
			if (t != null) {
				v.add(t);
			}
		}
		return v;
	}

	/** The purchased ticket with its sections, or null. */
	public Ticket getTicket(String ticketId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT ticket_id, kvp, title, valid_from, valid_to, price, data FROM tickets "
				+ "WHERE ticket_id = ?", new String[] { ticketId });
		Ticket t = null;
		try {
			if (c.moveToFirst()) {
				t = new Ticket(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6));
			}
		} finally {
			c.close();
		}
		// Items are read in a second query, and only after the first cursor is closed.
		if (t != null) {
			c = db.rawQuery("SELECT attributes, total, used FROM ticket_items WHERE ticket_id = ? ORDER BY rowid",
					new String[] { ticketId });
			try {
				while (c.moveToNext()) {
					t.getItems().add(new TicketItem(c.getString(0), c.getInt(1), c.getInt(2)));
				}
			} finally {
				c.close();
			}
		}
		return t;
	}

	// ---------------------------------------------------------------- favourites

	/** The active region's favourite with this id, or null. */
	public Favorite getFavorite(int id) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT id, kvp, title, selection, tariff_version FROM favorites WHERE id = ? AND kvp = ?",
				new String[] { String.valueOf(id), String.valueOf(ActiveKvpHolder.current()) });
		// Scoped to the active region, so the same id under another region is not found here.
		try {
			return c.moveToFirst() ? readFavorite(c) : null;
		} finally {
			c.close();
		}
	}

	/** The active region's favourites. */
	public Vector<Favorite> getFavorites() {
		Vector<Favorite> v = new Vector<Favorite>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT id, kvp, title, selection, tariff_version FROM favorites WHERE kvp = ? ORDER BY id",
				new String[] { String.valueOf(ActiveKvpHolder.current()) });
		try {
			while (c.moveToNext()) {
				v.add(readFavorite(c));
			}
		} finally {
			c.close();
		}
		return v;
	}

	/**
	 * Column order must match the SELECT lists of getFavorite and getFavorites.
	 */
	private static Favorite readFavorite(Cursor c) {
		return new Favorite(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4));
	}

	public void deleteFavorite(Favorite favorite) {
		// Deletes by id alone, whatever the region, unlike the lookups.
		getWritableDatabase().delete("favorites", "id = ?", new String[] { String.valueOf(favorite.getId()) });
	}

	/** Stores the current ticket selection as favourite under id; false if that id is taken. */
	public boolean addFavorite(int id) {
		// Only the active region is checked, but id is the table's primary key, so an id taken in
		// another region still makes the insert fail and the method return false.
		if (getFavorite(id) != null) {
			return false;
		}
		return insertFavorite(id, FragmentRouter.getTicketSelection().getTicket());
	}

	/** Stores the entry as a new favourite; false if it is already stored. */
	public boolean addFavorite(TicketEntry entry) {
		if (isFavorite(entry)) {
			return false;
		}
		// -1 lets SQLite choose the id, because insertFavorite leaves the id column out for
		// negative ids.
		return insertFavorite(-1, entry);
	}

	private boolean insertFavorite(int id, TicketEntry entry) {
		if (entry == null) {
			return false;
		}
		ContentValues v = new ContentValues();
		if (id >= 0) {
			v.put("id", id);
		}
		v.put("kvp", entry.getKvp());
		v.put("title", entry.getTitle());
		v.put("selection", entry.getSelection());
		v.put("tariff_version", entry.getTariffVersion());
		// insert reports a failure, such as a taken id, as -1 instead of throwing.
		long row = getWritableDatabase().insert("favorites", null, v);
		if (row < 0) {
			Logger.warn(TAG, "favourite not stored");
		}
		return row >= 0;
	}

	public boolean isFavorite(TicketEntry entry) {
		if (entry == null) {
			return false;
		}
		// A duplicate is the same region with the same selection string; title and tariff version
		// are ignored.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM favorites WHERE kvp = ? AND selection = ?",
				new String[] { String.valueOf(entry.getKvp()), entry.getSelection() });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}
}
