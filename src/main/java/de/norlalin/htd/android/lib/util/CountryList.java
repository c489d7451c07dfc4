/*
 * Gathers key-to-label pairs from a DOM subtree into an insertion-ordered map. readKeyLabels is
 * the shared recursive reader, and the constructor applies it to the country element.
 */
package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Countries offered for the address (answer of "web.RegisterProzess"): key to label, in the
 * order the server sends them.
 */
public class CountryList {

	/**
	 * LinkedHashMap keeps the server's order for display.
	 */
	private final Map<String, String> countries = new LinkedHashMap<String, String>();

	public CountryList() {
	}

	/**
	 * Reads every element "country" below node: key from its attribute "key" (or "code"), label
	 * from its text.
	 */
	public CountryList(Node node) {
		readKeyLabels(node, "country", countries);
	}

	public Map<String, String> getCountries() {
		return countries;
	}

	/**
	 * Reads lists of the form {@code <tag key="K">label</tag>} (key also as attribute "code") below
	 * node into a map.
	 */
	static void readKeyLabels(Node node, String tag, Map<String, String> into) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (n.getNodeName().equals(tag)) {
				Element e = (Element) n;
				// "key" is preferred; when both attributes are missing the key is "".
				String key = e.hasAttribute("key") ? e.getAttribute("key") : e.getAttribute("code");
				// A repeated key replaces the label but keeps its first position in the map.
				into.put(key, XmlUtils.getText(e));
			} else {
				// Non-matching elements are searched recursively, so wrapped lists are found; a
				// matching element's own children are not searched.
				readKeyLabels(n, tag, into);
			}
		}
	}
}
