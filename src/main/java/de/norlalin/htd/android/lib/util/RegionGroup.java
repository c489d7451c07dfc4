/*
 * Holds a subregion's name, an active id and a mutable list of member RegionItems. Sorting uses
 * the shared RegionItem.compare, so groups and regions can be sorted together in one list.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A named group of regions (a subregion) in the region list; ordered together with RegionItem. */
public class RegionGroup implements Serializable, Comparable<Object> {

	private static final long serialVersionUID = 1L;

	private String name = "";
	/**
	 * Ordering ignores this value: compare counts only a RegionItem whose id equals its activeId
	 * as active.
	 */
	private int activeId = -1;
	private final ArrayList<RegionItem> entries = new ArrayList<RegionItem>();

	public RegionGroup() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getActiveId() {
		return activeId;
	}

	public void setActiveId(int activeId) {
		this.activeId = activeId;
	}

	public void addEntry(RegionItem item) {
		entries.add(item);
	}

	/** The member regions (mutable). */
	public List getEntries() {
		return entries;
	}

	@Override
	public int compareTo(Object o) {
		// A group never counts as active there, and it sorts after a region with the same name.
		return RegionItem.compare(this, o);
	}

	@Override
	public String toString() {
		return name;
	}
}
