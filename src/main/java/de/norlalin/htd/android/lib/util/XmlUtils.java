/*
 * Wraps the DOM API for the server's XML answers. parse turns a string into its root element, find
 * and findAll search descendants by tag name, and getText and findText read trimmed text. The
 * search helpers return null or an empty list instead of throwing when the node is not an Element
 * or nothing matches. findText tells a missing element, which gives null, from an empty one, which
 * gives "".
 */
package de.norlalin.htd.android.lib.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Small DOM helpers for the server's XML answers.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Parses a document and returns its root element.
	 */
	public static Node parse(String p_Xml) throws Exception {
		// Each call gets a new factory with default settings, so namespaces are not processed;
		// malformed input makes parse throw.
		DocumentBuilderFactory l_Factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder l_Builder = l_Factory.newDocumentBuilder();
		return l_Builder.parse(new InputSource(new StringReader(p_Xml))).getDocumentElement();
	}

	/**
	 * @return the text content of the node, "" for null
	 */
	public static String getText(Node p_Node) {
		if (p_Node == null) {
			return "";
		}
		// getTextContent joins the text of all descendants, so for an element with children the
		// result is their text run together, and surrounding whitespace is then trimmed.
		String l_Text = p_Node.getTextContent();
		return l_Text == null ? "" : l_Text.trim();
	}

	/**
	 * @return the first element below p_Node (at any depth) with that tag name, or null
	 */
	public static Element find(Node p_Node, String p_Tag) {
		// A Document or any other non-Element node gives null. getElementsByTagName searches
		// descendants in document order and never matches the node itself, so searching for an
		// element's own tag finds only a nested element of that name.
		if (!(p_Node instanceof Element)) {
			return null;
		}
		NodeList l_List = ((Element) p_Node).getElementsByTagName(p_Tag);
		return l_List.getLength() > 0 ? (Element) l_List.item(0) : null;
	}

	/**
	 * @return all elements below p_Node (at any depth) with that tag name
	 */
	public static List<Element> findAll(Node p_Node, String p_Tag) {
		List<Element> l_Result = new ArrayList<Element>();
		if (p_Node instanceof Element) {
			// Runs the same descendant search as find and collects every match in document order.
			NodeList l_List = ((Element) p_Node).getElementsByTagName(p_Tag);
			for (int i = 0; i < l_List.getLength(); i++) {
				l_Result.add((Element) l_List.item(i));
			}
		}
		return l_Result;
	}

	/**
	 * @return the text of the first element with that tag name below p_Node, or null when there is none
	 */
	public static String findText(Node p_Node, String p_Tag) {
		Element l_Element = find(p_Node, p_Tag);
		return l_Element == null ? null : getText(l_Element);
	}
}
