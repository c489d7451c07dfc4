package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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
	 * Reads the element children url, introText and infoText of node (at any depth).
	 */
	public SubscriptionTexts(Node node) {
		parse(node);
	}

	private void parse(Node node) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String text = n.getTextContent() == null ? "" : n.getTextContent().trim();
			if (n.getNodeName().equals("url")) {
				url = text;
			} else if (n.getNodeName().equals("introText")) {
				introText = text;
			} else if (n.getNodeName().equals("infoText")) {
				infoText = text;
			} else {
				parse(n);
			}
		}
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
