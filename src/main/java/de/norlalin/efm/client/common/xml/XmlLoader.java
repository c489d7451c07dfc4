/*
 * Parses a whole XML string with the platform SAX parser and feeds all events into the given
 * XmlParser.
 */
package de.norlalin.efm.client.common.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Runs a SAX parse of an XML string into an XmlParser.
 */
public final class XmlLoader {

	private XmlLoader() {
	}

	public static void load(XmlParser p_Parser, String p_Xml) throws Exception {
		// Clears a reused parser first, so its tree holds only this document.
		p_Parser.reset();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(p_Xml)), p_Parser);
	}
}
