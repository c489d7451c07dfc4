/*
 * Immutable selection snapshot whose string fields are never null. Identity is kvp plus selection
 * only: title and tariff version play no part in equals or hashCode, so the same selection under a
 * new title or catalogue version counts as equal.
 */
package de.norlalin.htd.android.lib.dbobj;

/**
 * Snapshot of a ticket selection for favourites: kvp, display title, the serialized selection
 * (TicketSelection format) and the catalogue version it was made with.
 */
public class TicketEntry {

	private final int kvp;
	private final String title;
	private final String selection;
	private final String tariffVersion;

	public TicketEntry(int kvp, String title, String selection, String tariffVersion) {
		this.kvp = kvp;
		this.title = title == null ? "" : title;
		this.selection = selection == null ? "" : selection;
		this.tariffVersion = tariffVersion == null ? "" : tariffVersion;
	}

	public int getKvp() {
		return kvp;
	}

	public String getTitle() {
		return title;
	}

	public String getSelection() {
		return selection;
	}

	public String getTariffVersion() {
		return tariffVersion;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TicketEntry && ((TicketEntry) o).kvp == kvp && ((TicketEntry) o).selection.equals(selection);
	}

	@Override
	public int hashCode() {
		// Agrees with equals because both use only kvp and selection, and selection cannot be null
		// after the constructor.
		return kvp * 31 + selection.hashCode();
	}
}
