/*
 * Immutable description of one server-side choice, built by parse from a menu element's
 * attributes; null inputs become "", so the getters never return null. indexOf turns a filter name
 * into its position in NAMES.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Element;

/**
 * A choice the server asks for in a price answer: title, information, a mask with one char per
 * value position of filter paramIndex ('1' = offered).
 */
public class FilterMenu {

	/** Filter names in index order. */
	private static final String[] NAMES = { "area", "user", "time", "qual", "comf" };

	private final String title;
	private final String information;
	private final String mask;
	private final int paramIndex;

	public FilterMenu(String title, String information, String mask, int paramIndex) {
		this.title = title == null ? "" : title;
		this.information = information == null ? "" : information;
		this.mask = mask == null ? "" : mask;
		this.paramIndex = paramIndex;
	}

	/** Index of the filter name (area 0, user 1, time 2, qual 3, comf 4), -1 if unknown. */
	public static int indexOf(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			// equals is called on the constant, so a null name gives -1 instead of throwing.
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Reads &lt;menu title= information= mask="1101" paramIndex="2"/&gt;. */
	public static FilterMenu parse(Element e) {
		// getAttribute gives "" for a missing attribute, so an absent or non-numeric paramIndex
		// falls back to 0 through intAttr.
		return new FilterMenu(e.getAttribute("title"), e.getAttribute("information"), e.getAttribute("mask"),
				PriceInfo.intAttr(e, "paramIndex", 0));
	}

	public String getTitle() {
		return title;
	}

	public String getInformation() {
		return information;
	}

	public String getMask() {
		return mask;
	}

	public int getParamIndex() {
		return paramIndex;
	}
}
