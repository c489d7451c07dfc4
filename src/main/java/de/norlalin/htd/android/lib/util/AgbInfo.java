/*
 * Immutable pair of the terms text shown in the dialog and the URL of the full terms.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Terms and conditions (AGB) to accept: the text shown in the dialog and the URL of the full terms.
 */
public class AgbInfo {

	private final String text;
	private final String url;

	public AgbInfo(String text, String url) {
		this.text = text;
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}
}
