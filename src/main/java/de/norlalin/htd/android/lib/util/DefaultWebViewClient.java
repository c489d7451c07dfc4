/*
 * WebViewClient with the default behaviour, given its own name for use as a WebView's client.
 */
package de.norlalin.htd.android.lib.util;

import android.webkit.WebViewClient;

/**
 * Plain web view client: pages and links open inside the WebView.
 */
public class DefaultWebViewClient extends WebViewClient {

	public DefaultWebViewClient() {
	}
}
