/*
 * Holds three texts of the subscription registration, set either directly or from an XML answer
 * node. The node constructor takes the first url, introText and infoText elements found below the
 * node, using XmlUtils.findText.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;

/**
 * Texts of the subscription registration (answer of "web.FetchSubscriptionTextsProcess"): tariff
 * URL, intro text and info text.
 */
public class SubscriptionTexts {

	private String url;
	private String introText;
	private String infoText;

	public SubscriptionTexts(String url, String introText, String infoText) {
		this.url = url;
		this.introText = introText;
		this.infoText = infoText;
	}

	/**
	 * Reads the elements url, introText and infoText below node (at any depth).
	 */
	public SubscriptionTexts(Node node) {
		// A missing element leaves its field null while an empty one gives ""; a node that is not
		// an Element, such as a Document, leaves all three fields null.
		this(XmlUtils.findText(node, "url"), XmlUtils.findText(node, "introText"), XmlUtils.findText(node, "infoText"));
	}

	public String getUrl() {
		return url;
	}

	public String getIntroText() {
		return introText;
	}

	public String getInfoText() {
		return infoText;
	}
}
