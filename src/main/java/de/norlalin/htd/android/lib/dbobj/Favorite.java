/*
 * Pairs a database id with the inherited ticket selection; equality and hashing come from
 * TicketEntry and ignore the id.
 */
package de.norlalin.htd.android.lib.dbobj;

/** A stored favourite: id plus the saved ticket selection. */
public class Favorite extends TicketEntry {

	private final int id;

	public Favorite(int id, int kvp, String title, String selection, String tariffVersion) {
		super(kvp, title, selection, tariffVersion);
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
