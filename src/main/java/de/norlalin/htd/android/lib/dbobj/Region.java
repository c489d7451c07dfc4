/*
 * Immutable region row in which name, url and region data are never null, because null falls back
 * to "". Tariff data alone keeps null, which marks a missing catalogue, and the no-argument
 * constructor builds the id -1 placeholder.
 */
package de.norlalin.htd.android.lib.dbobj;

/** A stored region row of RegionDatabase. An empty Region (id -1) stands for "none". */
public class Region {

	private final int id;
	private final String name;
	private final String url;
	private final String regionData;
	private final String tariffData;

	public Region(int id, String name, String url, String regionData, String tariffData) {
		this.id = id;
		this.name = name == null ? "" : name;
		this.url = url == null ? "" : url;
		this.regionData = regionData == null ? "" : regionData;
		// Unlike the other fields, null passes through here, so getTariffData can report that no
		// catalogue is stored.
		this.tariffData = tariffData;
	}

	/** An empty region. */
	public Region() {
		this(-1, "", "", "", null);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Registration base URL of the region (ends with "register.flow"); "" if unknown. */
	public String getUrl() {
		return url;
	}

	public String getRegionData() {
		return regionData;
	}

	/** The stored tariff catalogue XML, or null if none is downloaded. */
	public String getTariffData() {
		return tariffData;
	}
}
