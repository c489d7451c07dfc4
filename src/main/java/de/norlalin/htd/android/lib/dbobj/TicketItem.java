/*
 * Immutable value for one ticket section, with a null attribute string turned into "". Both counts
 * are stored exactly as given, and no relation between used and total is checked here.
 */
package de.norlalin.htd.android.lib.dbobj;

/** A section of a multi-ride ticket: attributes "x#01=..#02=..#03=..#04=..", rides total and used. */
public class TicketItem {

	private final String attributeString;
	private final int totalCount;
	private final int usedCount;

	public TicketItem(String attributeString, int totalCount, int usedCount) {
		this.attributeString = attributeString == null ? "" : attributeString;
		this.totalCount = totalCount;
		this.usedCount = usedCount;
	}

	public String getAttributeString() {
		return attributeString;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getUsedCount() {
		return usedCount;
	}
}
