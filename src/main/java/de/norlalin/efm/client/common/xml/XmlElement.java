/*
 * Models an XML element as a tag name, an optional attribute Hashtable and an ordered content
 * Vector that mixes text strings and child XmlElement objects, both created on first write. The
 * static parse hands the string to XmlLoader together with one shared XmlParser and returns that
 * parser's root, so concurrent calls are serialized by locking the parser. toString serializes the
 * element with its own tag and recurses into children through their toString.
 */
package de.norlalin.efm.client.common.xml;

import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents one element of an XML document with its attributes and content.
 */

public class XmlElement {
	/**
	 * Shared by every parse call; the synchronized block in parse keeps concurrent calls from
	 * interleaving on it.
	 */
	private static XmlParser parser = new XmlParser();
	private String tagName;
	private Hashtable attributes;
	private XmlElement parent;
	private Vector children;

	/** Parses an XML string; returns null if parsing fails. */

	public static XmlElement parse(String xml) {
		synchronized (parser) {
			try {
				XmlLoader.load(parser, xml);
				return parser.getRoot();
			} catch (Exception ex) {
				// Any exception during loading or reading the root is swallowed; the shared parser
				// is reset and the method falls through to return null.
				parser.reset();
			}
			return null;
		}
	}

	public XmlElement(final String tagName) {
		this(tagName, null, null);
	}

	public XmlElement(final String tagName, final String text) {
		this(tagName, null, null);
		// Adds the text even when it is null, so content becomes non-null: new XmlElement("a",
		// null) serializes as <a></a>, not <a/>, because null entries are skipped.
		addContent(text);
	}

	public XmlElement(final String tagName, final Hashtable attributes,
			final XmlElement parent) {
		this.tagName = tagName;
		this.attributes = attributes;
		this.parent = parent;
		this.children = null;
	}

	public XmlElement getParent() {
		return parent;
	}

	public String getTagName() {
		return tagName;
	}

	protected void addContent(Object object) {
		if (null == children) {
			children = new Vector();
		}
		children.addElement(object);
	}

	public void addChild(XmlElement child) {
		addContent(child);
	}

	public void addText(String text) {
		addContent(text);
	}

	public int getContentCount() {
		return (null == children) ? 0 : children.size();
	}

	protected Object getContent(int position) {
		// Positions at or past the count give null, as does any position on an element without
		// content.
		return (getContentCount() <= position) ? null : children
				.elementAt(position);
	}

	public String getTextAt(int pos) {
		Object content = getContent(pos);
		if (content instanceof String) {
			return (String) content;
		}
		return null;
	}

	public XmlElement getChildByName(String name) {
		for (int i = 0; i < getContentCount(); i++) {
			if (children.elementAt(i) instanceof XmlElement) {
				if (((XmlElement) children.elementAt(i)).getTagName()
						.compareTo(name) == 0) {
					return (XmlElement) children.elementAt(i);
				}
			}
		}
		return null;
	}

	public void setAttribute(String name, String value) {
		if (null == attributes) {
			attributes = new Hashtable();
		}
		// Hashtable rejects null names and values with a NullPointerException.
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return serialize(true);

	}

	/**
	 * Text content and attribute values are XML-escaped and child elements are written through their toString.
	 * Attributes come out in Hashtable iteration order, so their order is not fixed.
	 */
	public String serialize(boolean includeTag) {
		StringBuffer buffer = new StringBuffer();
		if (includeTag) {
			buffer.append('<');
			buffer.append(tagName);
			if (attributes != null) {
				Enumeration keys = attributes.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					buffer.append(' ');
					buffer.append(key);
					buffer.append('=');
					buffer.append('\"');
					buffer.append(StringUtils.escapeXml((String) attributes.get(key)));
					buffer.append('\"');
				}
			}
		}
		// Content decides the form: with no content the tag closes itself, so an element b with
		// attribute x=1 gives <b x="1"/>; with includeTag false only the content is written.
		if (null != children) {
			if (includeTag) {
				buffer.append('>');
			}
			Enumeration contents = children.elements();

			while (contents.hasMoreElements()) {
				Object object = contents.nextElement();
				if (null == object)
					continue;
				if (object instanceof String) {
					buffer.append(StringUtils.escapeXml((String) object));
				} else {
					buffer.append(object.toString());
				}
			}
			if (includeTag) {
				buffer.append('<');
				buffer.append('/');
				buffer.append(tagName);
				buffer.append('>');
			}
		} else if (includeTag) {
			buffer.append("/>");
		}
		return buffer.toString();
	}
}
