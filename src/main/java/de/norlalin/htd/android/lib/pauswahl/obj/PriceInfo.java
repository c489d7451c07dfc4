/*
 * Parses a price answer from a DOM element into plain strings, an optional FilterMenu, an optional
 * ServerParams and a key-to-text map of field elements. The constructor first moves to the preis
 * element, and read then copies its attributes and searches all its descendants for menu,
 * serverParams and field elements. intAttr is package-visible and also used by FilterMenu for
 * numeric attributes.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The answer of the price request (generic.PreisAuskunftProzess). Format read by PriceInfo(Element):
 * <pre>
 * &lt;preis available="true" validFrom="" tariffHint="" priceText="2,50" price="2,50" currency="EUR" serviceFee=""&gt;
 *   &lt;menu title= information= mask="1101" paramIndex="2"/&gt;               optional: a choice to make first
 *   &lt;serverParams area= time= user= quality= comfort=/&gt;                  optional
 *   &lt;field key="21"&gt;3&lt;/field&gt;&lt;field key="22"&gt;4&lt;/field&gt;               remaining / total rides
 * &lt;/preis&gt;
 * </pre>
 */
public class PriceInfo {

	private FilterMenu menu;
	private String availability = "";
	private ServerParams serverParams;
	private String validFrom = "";
	private String tariffHint = "";
	private String priceText = "";
	private String price = "";
	private String currency = "";
	private String serviceFee = "";
	private final HashMap<String, String> fields = new HashMap<String, String>();

	public PriceInfo() {
	}

	/** Reads the &lt;preis&gt; element (e itself or the first one below e). */
	public PriceInfo(Element e) {
		// If e is not preis and has none below it, e itself is read and its own attributes are
		// used.
		if (!"preis".equals(e.getTagName()) && e.getElementsByTagName("preis").getLength() > 0) {
			e = (Element) e.getElementsByTagName("preis").item(0);
		}
		read(e);
	}

	static int intAttr(Element e, String name, int def) {
		try {
			// A missing attribute is "" and throws NumberFormatException, so def is returned; trim
			// lets " 2 " parse as 2.
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private void read(Element e) {
		// getAttribute returns "" for a missing attribute, so these fields are never null.
		availability = e.getAttribute("available");
		validFrom = e.getAttribute("validFrom");
		tariffHint = e.getAttribute("tariffHint");
		priceText = e.getAttribute("priceText");
		price = e.getAttribute("price");
		currency = e.getAttribute("currency");
		serviceFee = e.getAttribute("serviceFee");
		// With price="2,50" and no priceText, the text shown is "2,50".
		if (priceText.length() == 0) {
			priceText = price;
		}
		// getElementsByTagName searches all descendants, so only the first menu and the first
		// serverParams anywhere below are used.
		NodeList nl = e.getElementsByTagName("menu");
		if (nl.getLength() > 0) {
			menu = FilterMenu.parse((Element) nl.item(0));
		}
		nl = e.getElementsByTagName("serverParams");
		if (nl.getLength() > 0) {
			serverParams = ServerParams.parse((Element) nl.item(0));
		}
		nl = e.getElementsByTagName("field");
		for (int i = 0; i < nl.getLength(); i++) {
			Element f = (Element) nl.item(i);
			// A repeated key keeps the last text; two fields with key 21 leave the later one's
			// value.
			fields.put(f.getAttribute("key"), f.getTextContent());
		}
	}

	/** The choice to make first, or null for a final price. */
	public FilterMenu getMenu() {
		return menu;
	}

	/** "" or "true" = available. */
	public String getAvailability() {
		return availability;
	}

	public ServerParams getServerParams() {
		return serverParams;
	}

	/** "" = valid immediately. */
	public String getValidFrom() {
		return validFrom;
	}

	public String getTariffHint() {
		return tariffHint;
	}

	public String getPriceText() {
		return priceText;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean hasServiceFee() {
		// An empty serviceFee attribute, including a missing one, means no fee.
		return serviceFee.length() > 0;
	}

	public String getServiceFee() {
		return serviceFee;
	}

	/** One map of the answer's fields (never empty as a collection). */
	public Collection getFields() {
		// Each call wraps the one map in a new list; the map inside is this object's own field
		// map.
		ArrayList<HashMap<String, String>> l = new ArrayList<HashMap<String, String>>();
		l.add(fields);
		return l;
	}
}
