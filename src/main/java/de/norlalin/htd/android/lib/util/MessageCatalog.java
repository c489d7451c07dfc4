/*
 * Parses the stored tariff XML of the active kvp into lookup tables (option kinds, filters,
 * tariffs with tickets, topsellers, terms, messages, texts) and keeps one instance in a static
 * field. getInstance(Context) compares the active kvp and its stored XML with the current instance
 * and builds a new instance only when one of them changed; create with reload set forces a
 * rebuild. A catalogue whose XML is missing or unreadable is still returned, with isReady false
 * and empty tables. Lookups by index or id return empty placeholders or null instead of throwing.
 */
package de.norlalin.htd.android.lib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.content.Context;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.pauswahl.obj.TopsellerOption;

/**
 * The tariff catalogue of the active KVP. It is built from the tariff XML that the download
 * chain stores in RegionDatabase (regions.tariff_data, RegionDatabase.storeTariffData).
 *
 * Catalogue format (all attributes optional unless noted; prices use a decimal comma or point):
 * <pre>
 * &lt;tarif version="1.0.0" agbVersion="1" mnoMaxPrice="10,00" ccMaxPrice="200,00"&gt;
 *   &lt;options tag="0"&gt;                     option kinds 0..5: 0 product, 1 time, 2 area, 3 users, 4 comfort, 5 extra
 *     &lt;value id="0" title="Erwachsener"/&gt;    id = the value a ticket selection stores
 *   &lt;/options&gt;
 *   &lt;filter idx="2" name="time"&gt;            filter index 0..4 (FilterMenu.indexOf: area 0, user 1, time 2, qual 3, comf 4); positions are ids
 *     &lt;value id="0" title="heute"/&gt;          dateFormat="3" only for a choice per month: its valid-from shows as MM.yyyy
 *   &lt;/filter&gt;
 *   &lt;tariff name="Stadttarif" tariffSpace="1"&gt;
 *     &lt;ticket id="0" title="EinzelTicket" url="http://host/conditions.html" agb="1" agbType="1"
 *             clip="false" noFavorite="false" options="0,1,2,*,*,*"/&gt;
 *             options: required value per option kind 0..5, "*" = any
 *             agb: id of the terms to accept; agbType: their bit in the "agbs" mask of accepted terms
 *             (the AGB version v that a registration accepts is bit 1 &lt;&lt; (v - 1))
 *   &lt;/tariff&gt;
 *   &lt;topseller index="0" params="2,1,3" options="0,1,2,-1,-1,-1"/&gt;   (-1 = not preset)
 *   &lt;agb id="1" type="1" url="http://host/agb.html"&gt;text to accept&lt;/agb&gt;
 *   &lt;menu title="Extra" url="http://host/extra.html"/&gt;
 *   &lt;message id="1"&gt;server message&lt;/message&gt;
 *   &lt;info&gt;information shown before a purchase&lt;/info&gt;
 *   &lt;text key="REFTYPE_CHIP_CARD_IMAGE"&gt;http://host/card.png&lt;/text&gt;
 * &lt;/tarif&gt;
 * </pre>
 */
public class MessageCatalog {

	private static final String TAG = "MessageCatalog";

	/** A ticket of the catalogue: getText() is its conditions URL. */
	public static class CatalogTicket extends OptionValue {
		/**
		 * Raw option strings per kind, split at commas and not trimmed; matches trims them when it
		 * compares.
		 */
		private final String[] options;
		private final int agb;
		private final int agbType;
		private final boolean clip;
		private final boolean noFavorite;

		CatalogTicket(int id, String title, String url, String[] options, int agb, int agbType, boolean clip,
				boolean noFavorite) {
			super(id, title, url, 0);
			this.options = options;
			this.agb = agb;
			this.agbType = agbType;
			this.clip = clip;
			this.noFavorite = noFavorite;
		}

		/** true if the ticket fits the option values (index = option kind, -1 = not set). */
		public boolean matches(int[] values) {
			// Only the shorter length is checked, so missing entries on either side count as
			// matching. Example: options "0,1,*" against values {0, 2, -1} fails at kind 1, where
			// 1 is required but 2 is given, while {0, -1, 5} matches because -1 and "*" skip.
			for (int i = 0; i < options.length && i < values.length; i++) {
				String o = options[i].trim();
				// An empty option string matches every value, just like "*".
				if (values[i] != -1 && !"*".equals(o) && o.length() > 0 && !o.equals(String.valueOf(values[i]))) {
					return false;
				}
			}
			return true;
		}

		public int getAgb() {
			return agb;
		}

		public int getAgbType() {
			return agbType;
		}

		public boolean isClip() {
			return clip;
		}

		public boolean isNoFavorite() {
			return noFavorite;
		}
	}

	/**
	 * Shared by all getInstance calls and replaced whenever the kvp or its stored XML changes.
	 */
	private static MessageCatalog current;

	private final int kvp;
	/**
	 * The XML this catalogue was built from; getInstance compares it by content to detect changed
	 * data.
	 */
	private final String source;
	/**
	 * Set only after parse ran without an exception; a partly parsed catalogue keeps the tables
	 * filled so far but stays not ready.
	 */
	private boolean ready = false;
	private String version = "";
	private int agbVersion = 0;
	private String mnoMaxPrice = "";
	private String ccMaxPrice = "";
	private String infoText = "";
	/**
	 * Being static, it is kept even when the active kvp changes.
	 */
	private static String targetUrlOverride = null; // kept when the catalogue is rebuilt
	private AgbInfo individualMenu = null;
	private final HashMap<Integer, List<OptionValue>> options = new HashMap<Integer, List<OptionValue>>();
	private final HashMap<Integer, List<OptionValue>> filters = new HashMap<Integer, List<OptionValue>>();
	private final List<TariffItem> tariffs = new ArrayList<TariffItem>();
	private final List<TopsellerOption> topsellers = new ArrayList<TopsellerOption>();
	private final HashMap<Integer, AgbInfo> agbs = new HashMap<Integer, AgbInfo>();
	private final HashMap<Integer, String> messages = new HashMap<Integer, String>();
	private final HashMap<String, String> texts = new HashMap<String, String>();

	private MessageCatalog(int kvp, String xml) {
		this.kvp = kvp;
		this.source = xml;
		// Null or empty XML gives an empty, not-ready catalogue without any log entry.
		if (xml != null && xml.length() > 0) {
			try {
				parse(XmlUtils.parse(xml));
				ready = true;
			} catch (Exception e) {
				Logger.error(TAG, "tariff data not readable", e);
			}
		}
	}

	/** The catalogue of the active KVP, reloaded when the KVP or its stored data changed. Never null. */
	public static synchronized MessageCatalog getInstance(Context context) {
		int kvp = ActiveKvpHolder.current();
		String xml = storedData(context, kvp);
		// Each call reads the tariff data from the database to compare them; equal content keeps
		// the same instance, along with any version set through setTarifVersion.
		if (current == null || current.kvp != kvp || !same(current.source, xml)) {
			current = new MessageCatalog(kvp, xml);
		}
		return current;
	}

	/** The current catalogue, or null if none was built yet. */
	public static synchronized MessageCatalog getInstance() {
		return current;
	}

	/** Builds the catalogue and makes it current; reload forces a new one even if nothing changed. */
	public static synchronized MessageCatalog create(Context context, boolean reload) {
		if (reload) {
			// Dropping current makes getInstance build a new instance, which also discards a
			// version set through setTarifVersion.
			current = null;
		}
		return getInstance(context);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String storedData(Context context, int kvp) {
		// kvp -1 is not looked up and gives no data.
		if (kvp == -1) {
			return null;
		}
		try {
			// Any exception from the region lookup is logged and treated as no data.
			return RegionDatabase.getInstance(context).getRegion(kvp).getTariffData();
		} catch (Exception e) {
			Logger.error(TAG, "no tariff data", e);
			return null;
		}
	}

	// ---------------------------------------------------------------- parsing

	private static String attr(Element e, String name) {
		return e.getAttribute(name);
	}

	private static int intAttr(Element e, String name, int def) {
		try {
			// A missing attribute is "", which fails to parse and yields def; id=" 7 " gives 7.
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private static int[] intList(String s, int minLength) {
		// An empty string gives no parts, so the result is minLength entries of -1; "2,,x" with
		// minLength 6 gives {2, -1, -1, -1, -1, -1}.
		String[] parts = s.trim().length() == 0 ? new String[0] : s.split(",");
		int[] r = new int[Math.max(parts.length, minLength)];
		for (int i = 0; i < r.length; i++) {
			r[i] = -1;
			if (i < parts.length) {
				try {
					r[i] = Integer.parseInt(parts[i].trim());
				} catch (NumberFormatException ex) {
					// stays -1
				}
			}
		}
		return r;
	}

	private static List<OptionValue> values(Element parent) {
		List<OptionValue> list = new ArrayList<OptionValue>();
		// getElementsByTagName finds value elements at any depth, in document order; a value
		// without an id gets its position as id.
		NodeList nl = parent.getElementsByTagName("value");
		for (int i = 0; i < nl.getLength(); i++) {
			Element v = (Element) nl.item(i);
			list.add(new OptionValue(intAttr(v, "id", i), attr(v, "title"), v.getTextContent(),
					intAttr(v, "dateFormat", 0)));
		}
		return list;
	}

	private void parse(Node doc) {
		// XmlUtils.parse may yield either the document or its root element, and both are handled.
		Element root = doc instanceof Element ? (Element) doc : ((org.w3c.dom.Document) doc).getDocumentElement();
		version = attr(root, "version");
		agbVersion = intAttr(root, "agbVersion", 0);
		mnoMaxPrice = attr(root, "mnoMaxPrice");
		ccMaxPrice = attr(root, "ccMaxPrice");
		NodeList children = root.getChildNodes();
		// Only direct children of the root are scanned, and unknown tags are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) children.item(i);
			String n = e.getTagName();
			if ("options".equals(n)) {
				// A repeated tag or idx replaces the earlier list, and a missing one counts as 0.
				options.put(intAttr(e, "tag", 0), values(e));
			} else if ("filter".equals(n)) {
				filters.put(intAttr(e, "idx", 0), values(e));
			} else if ("tariff".equals(n)) {
				TariffItem t = new TariffItem(attr(e, "name"), intAttr(e, "tariffSpace", 0));
				NodeList tl = e.getElementsByTagName("ticket");
				for (int k = 0; k < tl.getLength(); k++) {
					Element te = (Element) tl.item(k);
					// An absent options attribute splits into one empty entry, which matches every
					// value; a missing ticket id becomes the ticket's position.
					t.tickets.add(new CatalogTicket(intAttr(te, "id", k), attr(te, "title"), attr(te, "url"),
							attr(te, "options").split(","), intAttr(te, "agb", 0), intAttr(te, "agbType", 0),
							"true".equals(attr(te, "clip")), "true".equals(attr(te, "noFavorite"))));
				}
				tariffs.add(t);
			} else if ("topseller".equals(n)) {
				// The index defaults to the count so far, and options are padded to six kinds with
				// -1.
				topsellers.add(new TopsellerOption(intAttr(e, "index", topsellers.size()), intList(attr(e, "params"), 0),
						intList(attr(e, "options"), 6)));
			} else if ("agb".equals(n)) {
				// A repeated id replaces the earlier terms.
				agbs.put(intAttr(e, "id", 0), new AgbInfo(e.getTextContent(), attr(e, "url")));
			} else if ("menu".equals(n)) {
				// Only the last menu element is kept.
				individualMenu = new AgbInfo(attr(e, "title"), attr(e, "url"));
			} else if ("message".equals(n)) {
				messages.put(intAttr(e, "id", 0), e.getTextContent());
			} else if ("info".equals(n)) {
				infoText = e.getTextContent();
			} else if ("text".equals(n)) {
				texts.put(attr(e, "key"), e.getTextContent());
			}
		}
	}

	// ---------------------------------------------------------------- members

	/** true once tariff data is parsed. */
	public boolean isReady() {
		return ready;
	}

	public int getKvp() {
		return kvp;
	}

	/** The catalogue version ("" if unknown). */
	public String getTarifVersion() {
		return version;
	}

	/** Sets the version the server reports (tariff version answer). */
	public void setTarifVersion(String version) {
		this.version = version == null ? "" : version;
	}

	/** Values of option kind tag (OptionValue), never null. */
	public List getOptions(int tag) {
		List<OptionValue> l = options.get(tag);
		// An unknown kind gets a fresh empty list, so adding to it changes nothing stored.
		return l != null ? l : new ArrayList<OptionValue>();
	}

	/** The value at position pos of filter paramIndex; an empty value if there is none. */
	public OptionValue getFilterValue(int paramIndex, int pos) {
		List<OptionValue> l = filters.get(paramIndex);
		if (l == null || pos < 0 || pos >= l.size()) {
			// The placeholder keeps pos as its id, with empty title and text.
			return new OptionValue(pos, "", "", 0);
		}
		return l.get(pos);
	}

	public Collection<TopsellerOption> getTopsellers() {
		return topsellers;
	}

	/** The quick-choice list, or null when the catalogue offers none. */
	public Collection<TopsellerOption> getLastSelection() {
		// Same list as getTopsellers, but null instead of empty.
		return topsellers.isEmpty() ? null : topsellers;
	}

	/** The tariffs to choose from, or null when there is only one. */
	public List<TariffItem> getTariffSelection() {
		// A single tariff yields null, just as no tariff does.
		return tariffs.size() > 1 ? tariffs : null;
	}

	/** All tariffs (level 0 = the top level; the catalogue has one level). */
	public List<TariffItem> getTariffList(int level) {
		return tariffs;
	}

	/** The ticket at ticketIdx of tariff tariffIdx; an empty entry if there is none. */
	public OptionValue getTicket(int tariffIdx, int ticketIdx) {
		if (tariffIdx >= 0 && tariffIdx < tariffs.size()) {
			List<OptionValue> l = tariffs.get(tariffIdx).tickets;
			if (ticketIdx >= 0 && ticketIdx < l.size()) {
				return l.get(ticketIdx);
			}
		}
		return new OptionValue(ticketIdx, "", "", 0);
	}

	/** The tickets of a tariff (CatalogTicket), never null. */
	public List<OptionValue> getTickets(int tariffIdx) {
		// The tariff's own list is returned, not a copy.
		return tariffIdx >= 0 && tariffIdx < tariffs.size() ? tariffs.get(tariffIdx).tickets
				: new ArrayList<OptionValue>();
	}

	/** Index of the tariff with this name, 0 if unknown. */
	public int indexOfTariff(String name) {
		for (int i = 0; i < tariffs.size(); i++) {
			// Exact, case-sensitive match in which the first duplicate name wins; an unknown name
			// also gives 0, so it cannot be told apart from a match on the first tariff.
			if (tariffs.get(i).getName().equals(name)) {
				return i;
			}
		}
		return 0;
	}

	/** The optional extra drawer entry (title and URL), or null. */
	public AgbInfo getIndividualMenu() {
		return individualMenu;
	}

	public int getAgbVersion() {
		return agbVersion;
	}

	/** The terms with this id; empty terms if unknown. */
	public AgbInfo getAgbInfo(int agb) {
		AgbInfo a = agbs.get(agb);
		return a != null ? a : new AgbInfo("", "");
	}

	public boolean allowsMno(String price) {
		return withinLimit(price, mnoMaxPrice);
	}

	public boolean allowsCreditCard(String price) {
		return withinLimit(price, ccMaxPrice);
	}

	private static boolean withinLimit(String price, String limit) {
		// No limit means every price is allowed.
		if (limit == null || limit.trim().length() == 0) {
			return true;
		}
		try {
			// Comma and point are both read as the decimal sign: price "12,50" against limit
			// "10,00" compares 12.5 <= 10.0 and gives false. A null or unreadable price also gives
			// false.
			return Double.parseDouble(price.replace(',', '.').trim()) <= Double.parseDouble(limit.replace(',', '.').trim());
		} catch (Exception e) {
			return false;
		}
	}

	/** The server message with this id, or null. */
	public String getMessage(int messageId) {
		return messages.get(messageId);
	}

	public String getInfoText() {
		return infoText;
	}

	/** The keyed text, or null. */
	public String getText(String key) {
		return texts.get(key);
	}

	public void setTargetUrlOverride(String url) {
		// Writes the static field, so every instance sees the new value.
		targetUrlOverride = url;
	}

	/** The region's server URL override, or null/"" for none. */
	public String getTargetUrlOverride() {
		return targetUrlOverride;
	}
}
