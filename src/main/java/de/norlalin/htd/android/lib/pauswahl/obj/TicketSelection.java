/*
 * Collects a ticket choice step by step: the option kinds to ask, one value per kind, optional
 * server filters and the tariff name. Nothing is cached. Every getter that needs the concrete
 * ticket calls ticket(), which scans the shared MessageCatalog for the first ticket of the tariff
 * whose matches(options) holds. The same fields feed three outputs: toXml for requests, serialize
 * and applyFavorite for favourites, and getParams and toString for display. applyFavorite
 * validates option values against the catalogue before it overwrites any field.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.dbobj.TicketEntry;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.MessageCatalog.CatalogTicket;
import de.norlalin.htd.android.lib.util.OptionValue;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * The ticket being chosen. States: new (no option kinds) -> setOptionTags(kinds) -> setOption(kind,
 * value) until getNextParams() is empty (each option screen sets one kind) -> price request with
 * toXml() (the server may ask for filters: setFilter) -> purchase. The selection resolves to the
 * first ticket of the chosen tariff (tariffNames[0], "" = the first tariff) whose options match.
 *
 * toXml() gives, inside &lt;fbe&gt;:
 * &lt;tarifName&gt;name&lt;/tarifName&gt;&lt;ticketId&gt;id&lt;/ticketId&gt;&lt;option tag="k"&gt;v&lt;/option&gt;...&lt;filter idx="i"&gt;v&lt;/filter&gt;...
 * (only set options and filters).
 * The serialized form (favourites) is "t=name|tags=2,1,3|o=v0,..,v5|f=f0,..,f4".
 */
public class TicketSelection {

	/**
	 * KINDS sizes options and bounds every kind index; FILTERS does the same for filterValues.
	 */
	private static final int KINDS = 6;
	private static final int FILTERS = 5;

	/** Filter values by FilterMenu.indexOf; -1 = not set. */
	public int[] filterValues = new int[] { -1, -1, -1, -1, -1 };
	/** [0] = the chosen tariff's name ("" = the first tariff). */
	public String[] tariffNames = new String[] { "" };

	/**
	 * The kinds to ask, in screen order; empty until setOptionTags, so getNextParams then returns
	 * nothing.
	 */
	private int[] optionTags = new int[0];
	/**
	 * Indexed by kind; -1 means not chosen. The whole array goes to CatalogTicket.matches.
	 */
	private final int[] options = new int[] { -1, -1, -1, -1, -1, -1 };
	private boolean preset = false;

	public TicketSelection() {
	}

	private static MessageCatalog catalog() {
		return MessageCatalog.getInstance(FragmentRouter.getContext());
	}

	public void setOptionTags(int[] tags) {
		// Stores a copy, so the caller can change its array without reordering the screens; null
		// counts as no kinds.
		optionTags = tags == null ? new int[0] : tags.clone();
	}

	public void setOption(int tag, int value) {
		// A kind outside 0..5 is silently ignored.
		if (tag >= 0 && tag < KINDS) {
			options[tag] = value;
		}
	}

	public boolean isOptionSet(int tag) {
		return tag >= 0 && tag < KINDS && options[tag] != -1;
	}

	public void setPreset(boolean preset) {
		this.preset = preset;
	}

	public boolean isPreset() {
		return preset;
	}

	public void setFilter(int filterIdx, int value) {
		if (filterIdx >= 0 && filterIdx < FILTERS) {
			filterValues[filterIdx] = value;
		}
	}

	/** The option kinds still to choose, in order. */
	public int[] getNextParams() {
		// Counts first, then fills, so the result has exactly the open kinds. Example: tags
		// {2,1,3} with kind 1 set gives {2,3}.
		int n = 0;
		for (int t : optionTags) {
			if (!isOptionSet(t)) {
				n++;
			}
		}
		int[] r = new int[n];
		n = 0;
		for (int t : optionTags) {
			if (!isOptionSet(t)) {
				r[n++] = t;
			}
		}
		return r;
	}

	private CatalogTicket ticket() {
		MessageCatalog mc = catalog();
		// Looks in the tariff found by name; it returns the first match in catalogue order, or
		// null when no ticket matches the current options.
		for (OptionValue v : mc.getTickets(mc.indexOfTariff(tariffNames[0]))) {
			if (v instanceof CatalogTicket && ((CatalogTicket) v).matches(options)) {
				return (CatalogTicket) v;
			}
		}
		return null;
	}

	/** Key (catalogue id) of the ticket the selection resolves to, "" if none. */
	public String getCurrentTicket() {
		CatalogTicket t = ticket();
		return t == null ? "" : String.valueOf(t.getValue());
	}

	/** Catalogue id of the i-th selected ticket (one ticket: i = 0), -1 if none. */
	public long getTicketId(int i) {
		// Only index 0 can resolve, because a selection names at most one ticket.
		CatalogTicket t = i == 0 ? ticket() : null;
		return t == null ? -1 : t.getValue();
	}

	public int getAgb() {
		CatalogTicket t = ticket();
		return t == null ? 0 : t.getAgb();
	}

	public int getAgbType() {
		CatalogTicket t = ticket();
		return t == null ? 0 : t.getAgbType();
	}

	public boolean isClipTicket() {
		CatalogTicket t = ticket();
		return t != null && t.isClip();
	}

	public boolean excludesFavorite() {
		CatalogTicket t = ticket();
		return t != null && t.isNoFavorite();
	}

	private static String join(int[] a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			b.append(i == 0 ? "" : ",").append(a[i]);
		}
		return b.toString();
	}

	/**
	 * When len < 0 the count of parts is kept; otherwise the result is padded with -1 or cut to
	 * len. Example: "3,7" with len 6 gives {3,7,-1,-1,-1,-1}. A part that is not a number throws
	 * NumberFormatException.
	 */
	private static int[] split(String s, int len) {
		String[] p = s.length() == 0 ? new String[0] : s.split(",");
		int[] r = new int[len < 0 ? p.length : len];
		for (int i = 0; i < r.length; i++) {
			r[i] = i < p.length ? Integer.parseInt(p[i].trim()) : -1;
		}
		return r;
	}

	/** The serialized selection (see the class comment). */
	public String serialize() {
		// Example: tariff "A", tags {2,1}, only kind 2 = 5 and no filters gives
		// "t=A|tags=2,1|o=-1,-1,5,-1,-1,-1|f=-1,-1,-1,-1,-1".
		return "t=" + tariffNames[0] + "|tags=" + join(optionTags) + "|o=" + join(options) + "|f=" + join(filterValues);
	}

	/** Snapshot for favourites. */
	public TicketEntry getTicket() {
		MessageCatalog mc = catalog();
		// The display text from toString becomes the entry's title, next to the serialized form
		// and the catalogue's kvp and tariff version.
		return new TicketEntry(mc.getKvp(), toString(), serialize(), mc.getTarifVersion());
	}

	/**
	 * Restores a serialized selection. 0 = restored; 1 = unreadable; 2 = a value no longer exists in
	 * the current catalogue (old tariff version).
	 */
	public int applyFavorite(String selection) {
		String tariff = "";
		int[] tags;
		int[] opts;
		int[] filters;
		try {
			HashMap<String, String> m = new HashMap<String, String>();
			// Each part is split at its first '='. A part without '=' throws on substring, and a
			// missing tags, o or f key hands null to split and throws; the catch below turns both
			// into 1.
			for (String part : selection.split("\\|")) {
				int eq = part.indexOf('=');
				m.put(part.substring(0, eq), part.substring(eq + 1));
			}
			tariff = m.get("t");
			tags = split(m.get("tags"), -1);
			opts = split(m.get("o"), KINDS);
			filters = split(m.get("f"), FILTERS);
		} catch (RuntimeException e) {
			return 1;
		}
		MessageCatalog mc = catalog();
		// When the catalogue is not ready, 2 is returned before any field changes.
		if (!mc.isReady()) {
			return 2;
		}
		// Every set option value must exist among the catalogue's values for its kind. The check
		// runs before any assignment, so a failure leaves the selection as it was.
		for (int k = 0; k < KINDS; k++) {
			if (opts[k] != -1 && !contains(mc.getOptions(k), opts[k])) {
				return 2;
			}
		}
		// From here on the fields are replaced. When no ticket matches, 2 is still returned with
		// the new values in place.
		tariffNames[0] = tariff == null ? "" : tariff;
		optionTags = tags;
		System.arraycopy(opts, 0, options, 0, KINDS);
		System.arraycopy(filters, 0, filterValues, 0, FILTERS);
		return ticket() == null ? 2 : 0;
	}

	private static boolean contains(List values, int value) {
		for (Object o : values) {
			if (((OptionValue) o).getValue() == value) {
				return true;
			}
		}
		return false;
	}

	private String optionTitle(int tag) {
		// Returns "" for an unset kind and for a value the catalogue no longer lists.
		if (!isOptionSet(tag)) {
			return "";
		}
		for (Object o : catalog().getOptions(tag)) {
			if (((OptionValue) o).getValue() == options[tag]) {
				return ((OptionValue) o).getTitle();
			}
		}
		return "";
	}

	/** XML of the selection for the price and purchase requests (see the class comment). */
	public String toXml() {
		StringBuilder b = new StringBuilder();
		// Only the tariff name is escaped. The ticket id is empty when nothing matches, and option
		// and filter values are plain integers.
		b.append("<tarifName>").append(StringUtils.escapeXml(tariffNames[0])).append("</tarifName>");
		b.append("<ticketId>").append(getCurrentTicket()).append("</ticketId>");
		for (int k = 0; k < KINDS; k++) {
			if (options[k] != -1) {
				b.append("<option tag=\"").append(k).append("\">").append(options[k]).append("</option>");
			}
		}
		for (int i = 0; i < FILTERS; i++) {
			if (filterValues[i] != -1) {
				b.append("<filter idx=\"").append(i).append("\">").append(filterValues[i]).append("</filter>");
			}
		}
		return b.toString();
	}

	/**
	 * Display values: key -> {label, value}. 0 tariff, 1 area (kind 2), 2 ticket name, 3 users
	 * (kind 3, "title#count"), 4 comfort (kind 4, if set), 6 time (kind 1, if set).
	 */
	public HashMap<Integer, String[]> getParams() {
		HashMap<Integer, String[]> p = new HashMap<Integer, String[]>();
		CatalogTicket t = ticket();
		// The labels are fixed German texts. Key 5 is never filled.
		p.put(0, new String[] { "Tarif", tariffNames[0] });
		p.put(1, new String[] { "Preisstufe", optionTitle(2) });
		p.put(2, new String[] { "Ticket", t == null ? "" : t.getTitle() });
		// The person count is always written as 1.
		p.put(3, new String[] { "Personen", isOptionSet(3) ? optionTitle(3) + "#1" : "" });
		if (isOptionSet(4)) {
			p.put(4, new String[] { "Komfort", optionTitle(4) });
		}
		if (isOptionSet(1)) {
			p.put(6, new String[] { "Zeit", optionTitle(1) });
		}
		return p;
	}

	/** "title\nvalue,value,..." */
	@Override
	public String toString() {
		// Titles are listed in kind order 0..5, not in the order of optionTags. With no matching
		// ticket the text starts with the bare newline.
		CatalogTicket t = ticket();
		StringBuilder b = new StringBuilder(t == null ? "" : t.getTitle()).append('\n');
		boolean first = true;
		for (int k = 0; k < KINDS; k++) {
			if (isOptionSet(k)) {
				b.append(first ? "" : ",").append(optionTitle(k));
				first = false;
			}
		}
		return b.toString();
	}
}
