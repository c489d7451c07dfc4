/*
 * Hosts a WebView that loads a payment page and reacts to its results. The url and callback must
 * be set before onActivityCreated, which wires PaymentChromeClient for progress and
 * PaymentWebViewClient for navigation; a url set later is not loaded. PaymentWebViewClient calls
 * back into the extract and send methods, and responses arrive in onDataAvailable, which shows a
 * stored error or, after a cancel or confirm process, removes the saved customer id and leaves the
 * screen.
 */
package de.norlalin.htd.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.util.DefaultWebViewClient;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

public class PaymentWebViewFragment extends BaseFragment implements DialogResultListener {
    private String pendingId = "";
    private String url = "";

    private ProgressBar progressBar = null;

    private WebView webView = null;

    private DefaultWebViewClient webViewClient = null;
    ResultCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_webview, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        // only deterministic mode allows to have a MAX value
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        webView = view.findViewById(R.id.webView1);

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.info("PaymentWebView", "onActivityCreated");

        webViewClient = new DefaultWebViewClient();
        webView.setWebChromeClient(new PaymentChromeClient(this));
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Einstellungen für die Darstellung als Desktop Version der Seite
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultTextEncodingName("");

        // Replaces the DefaultWebViewClient set above, so only PaymentWebViewClient handles
        // navigation while the webViewClient field still holds the default instance.
        webView.setWebViewClient(new PaymentWebViewClient(this));
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

        // With an empty url the WebView stays blank and the progress bar stays visible at 0.
        if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.info("PaymentWebView", "onAttach()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("PaymentWebView", "onResume");
        showMessage(pendingId);
    }

    @Override
    public void onDataAvailable(String processName) {
        String msg = ErrorStore.getErrorMessage();
        // A stored error message takes precedence over the process name, so after a failed cancel
        // or confirm the screen stays open.
        if (! TextUtils.isEmpty(msg)) {
            showErrorDialogWithListener(msg, getString(R.string.title_Fehler), new ErrorDialogClickListener(this));
        } else if (processName.equals("logpay.CancelCustomerProcess") || processName.equals("generic.ConfirmCustomerProcess")) {
            clearStoredCustomerId();
            getHtdActivity().onBackPressed();
        }
    }

    private void clearStoredCustomerId() {
        // commit() writes synchronously, so the id is removed before onBackPressed leaves the
        // screen.
        PreferenceStore.getPreferences().edit().remove("ID_TO_SEND").commit();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Max is 100, matching WebChromeClient progress; once reached, the bar is hidden and this
        // class does not show it again.
        if (progress >= progressBar.getMax()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Expects kundeId= before &orgName=; e.g. /confirm?kundeId=42&orgName=Acme&portalName=p yields
     * 42 (8 is the length of kundeId=), and substring throws if a marker is absent or out of
     * order.
     */
    final String extractKundeId(String url) {
        return url.substring(url.indexOf("kundeId=") + 8, url.indexOf("&orgName="));
    }

    /**
     * 9 is the length of &orgName=; the example above yields acme, lowercased with the default
     * locale.
     */
    final String extractOrgName(String url) {
        return url.substring(url.indexOf("&orgName=") + 9, url.indexOf("&portalName=")).toLowerCase();
    }

    final void sendCancelRequest(String kundeId) {
        // The id is HTML-escaped before being wrapped in the kundeId element.
        String ausgabeCode = "<kundeId>" + TextUtils.htmlEncode(kundeId) + "</kundeId>";
        String params = ParamBuilder.getSessionId(getContext());

        // Unlike confirm, cancel also passes the session id from ParamBuilder; the trailing flags
        // are the same for both requests.
        RequestHelper.sendRequest(this, getContext(), "logpay.CancelCustomerProcess", ausgabeCode, null, params, null, true, false, true, false);
    }

    void sendConfirmRequest(String kundeId, String orgName) {
        String ausgabeCode = "<kundeId>" + TextUtils.htmlEncode(kundeId) + "</kundeId>" + "<orgName>" + TextUtils.htmlEncode(orgName) + "</orgName>";

        RequestHelper.sendRequest(this, getContext(), "generic.ConfirmCustomerProcess", ausgabeCode, null, null, null, true, false, true, false);
    }

    @Override
    protected String getScreenName() {
        return "PaymentWebView";
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
}
