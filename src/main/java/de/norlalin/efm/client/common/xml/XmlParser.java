/*
 * SAX handler that assembles an XmlElement tree. startElement creates a node under the open one
 * and makes it current, and endElement climbs back to the parent. Buffered text goes to whichever
 * element is open at the next tag, and state lasts until reset.
 */
package de.norlalin.efm.client.common.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an XmlElement tree from the events of a SAX parse (driven by XmlLoader).
 */
public class XmlParser extends DefaultHandler {

	private XmlElement root;
	private XmlElement current;
	private StringBuilder text = new StringBuilder();

	public XmlParser() {
	}

	/** @return the root of the last parsed document, null when none */
	public XmlElement getRoot() {
		return root;
	}

	/** Forgets the tree, also a partial one after a failed parse. */
	public void reset() {
		root = null;
		current = null;
		text.setLength(0);
	}

	/**
	 * SAX may split one text run over several characters calls, and the buffer joins them.
	 * Whitespace-only runs between tags are dropped; other text is kept untrimmed.
	 */
	private void flushText() {
		if (current != null && text.length() > 0) {
			String s = text.toString();
			if (s.trim().length() > 0) {
				current.addText(s);
			}
		}
		text.setLength(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		// Text read before a child tag belongs to the parent, so it is flushed first.
		flushText();
		// Stays null for an element without attributes.
		Hashtable table = null;
		if (attrs != null && attrs.getLength() > 0) {
			table = new Hashtable();
			for (int i = 0; i < attrs.getLength(); i++) {
				table.put(attrs.getQName(i), attrs.getValue(i));
			}
		}
		String name = qName != null && qName.length() > 0 ? qName : localName;
		XmlElement element = new XmlElement(name, table, current);
		if (current != null) {
			current.addChild(element);
		} else {
			root = element;
		}
		current = element;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		flushText();
		if (current != null) {
			current = current.getParent();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
