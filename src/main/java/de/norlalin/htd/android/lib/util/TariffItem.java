/*
 * Holds a tariff's name and tariff space together with a list of ticket options that other classes
 * of this package fill.
 */
package de.norlalin.htd.android.lib.util;

import java.util.ArrayList;
import java.util.List;

/** One tariff of the catalogue with its tariff space and tickets. */
public class TariffItem {

	private final String name;
	public int tariffSpace;
	final List<OptionValue> tickets = new ArrayList<OptionValue>();

	public TariffItem(String name, int tariffSpace) {
		// A null name becomes "", so getName and toString never return null.
		this.name = name == null ? "" : name;
		this.tariffSpace = tariffSpace;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
