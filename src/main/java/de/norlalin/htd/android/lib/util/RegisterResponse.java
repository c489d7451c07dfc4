/*
 * Collects the control media offered for registration from a parsed answer into a code-to-label
 * map that keeps the server's order.
 */
package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Control media offered for registration (answer of "web.RegisterProzess"): code (e.g.
 * KM_KREDITKARTE) to label.
 */
public class RegisterResponse {

	/**
	 * LinkedHashMap keeps insertion order, so lists built from it show the media in the order of
	 * the answer.
	 */
	private final Map<String, String> controlMedia = new LinkedHashMap<String, String>();

	public RegisterResponse() {
	}

	/**
	 * Reads every element "controlMedium" below node: code from its attribute "key" (or "code"),
	 * label from its text.
	 */
	public RegisterResponse(Node node) {
		// Parsing is handed to CountryList.readKeyLabels together with this map to fill.
		CountryList.readKeyLabels(node, "controlMedium", controlMedia);
	}

	public Map<String, String> getControlMedia() {
		return controlMedia;
	}
}
