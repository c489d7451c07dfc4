/*
 * Shows one URL in a WebView with JavaScript and DOM storage enabled; the progress bar is hidden
 * from the start and never shown.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.util.DefaultWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Shows one web page (start function 26, the social links of the menu). Title and URL must be
 * set before the fragment is shown; the title goes to the activity's header.
 */
public class WebViewFragment extends BaseFragment {

	private String pageTitle = "";
	/**
	 * Read only in onCreateView, so calling setUrl after the view exists has no effect until the
	 * view is created again.
	 */
	private String url = "";

	private WebView webView = null;

	public WebViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_webview, container, false);

		ProgressBar progressBar = view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		webView = view.findViewById(R.id.webView1);
		webView.setWebViewClient(new DefaultWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// With an empty url nothing is loaded and the WebView stays blank.
		if (StringUtils.isNotEmpty(url)) {
			webView.loadUrl(url);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header is set on every resume because other screens replace it.
		showMessage(pageTitle);
	}

	public void setPageTitle(String title) {
		this.pageTitle = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected String getScreenName() {
		return "WebView";
	}
}
