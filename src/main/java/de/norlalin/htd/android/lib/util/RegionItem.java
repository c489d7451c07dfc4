/*
 * Value object for one region, with null strings replaced by "" and a mutable active id used for
 * sorting. The static compare orders RegionItem and RegionGroup objects in one mixed list. Both
 * compareTo methods use it, so both types agree on a single order. getSubregionNames splits the
 * comma list of the groups this region belongs to.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * One region (KVP / organisation) of the region list: from the server list or from a stored
 * row of RegionDatabase. Ordered together with RegionGroup (see compareTo).
 */
public class RegionItem implements Serializable, Comparable<Object> {

	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final String info;
	private final String url;
	private final String overrideUrl;
	private final String subregions;
	private final boolean inactive;
	private boolean stored;
	/**
	 * Only an item whose activeId was set to its own id counts as active in compare, so the active
	 * region's id must be set on the items.
	 */
	private int activeId = -1;

	/**
	 * @param subregions names of the groups the region belongs to, separated by ',' ("" = none)
	 */
	public RegionItem(int id, String name, String info, String url, String overrideUrl, String subregions,
			boolean inactive, boolean stored) {
		this.id = id;
		this.name = name == null ? "" : name;
		this.info = info == null ? "" : info;
		this.url = url == null ? "" : url;
		this.overrideUrl = overrideUrl == null ? "" : overrideUrl;
		this.subregions = subregions == null ? "" : subregions;
		this.inactive = inactive;
		this.stored = stored;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public String getUrl() {
		return url;
	}

	public String getOverrideUrl() {
		return overrideUrl;
	}

	public boolean isInactive() {
		return inactive;
	}

	/** true when the region's tariff data is stored locally. */
	public boolean isStored() {
		return stored;
	}

	public int getActiveId() {
		return activeId;
	}

	public void setActiveId(int activeId) {
		this.activeId = activeId;
	}

	public String getSubregionString() {
		return subregions;
	}

	public Vector<String> getSubregionNames() {
		Vector<String> v = new Vector<String>();
		// Parts are trimmed and empty parts dropped, so " A, ,B," gives [A, B] and "" gives an
		// empty vector.
		for (String s : subregions.split(",")) {
			if (s.trim().length() > 0) {
				v.add(s.trim());
			}
		}
		return v;
	}

	/** Active region first, then by name (case-insensitive), regions before groups, then by id. */
	@Override
	public int compareTo(Object o) {
		return compare(this, o);
	}

	static int compare(Object a, Object b) {
		// Only a RegionItem can be active; any other object, a RegionGroup included, counts as
		// inactive.
		boolean aActive = a instanceof RegionItem && ((RegionItem) a).id == ((RegionItem) a).activeId;
		boolean bActive = b instanceof RegionItem && ((RegionItem) b).id == ((RegionItem) b).activeId;
		if (aActive != bActive) {
			return aActive ? -1 : 1;
		}
		// Names are compared ignoring case first, so "Bus" and "bus" tie here and fall through to
		// the next rules.
		int c = nameOf(a).compareToIgnoreCase(nameOf(b));
		if (c != 0) {
			return c;
		}
		boolean aGroup = a instanceof RegionGroup;
		boolean bGroup = b instanceof RegionGroup;
		if (aGroup != bGroup) {
			// On equal names a region comes before a group.
			return aGroup ? 1 : -1;
		}
		if (!aGroup) {
			// Two regions with equal names are ordered by id, which keeps their order fixed across
			// sorts.
			return Integer.compare(((RegionItem) a).id, ((RegionItem) b).id);
		}
		// Two groups whose names differ only in case fall back to the case-sensitive order, which
		// puts "Bus" before "bus".
		return nameOf(a).compareTo(nameOf(b));
	}

	private static String nameOf(Object o) {
		if (o instanceof RegionItem) {
			return ((RegionItem) o).name;
		}
		if (o instanceof RegionGroup) {
			String n = ((RegionGroup) o).getName();
			return n == null ? "" : n;
		}
		// Any other object compares by its String.valueOf text, which is "null" for null.
		return String.valueOf(o);
	}

	@Override
	public String toString() {
		return name;
	}
}
