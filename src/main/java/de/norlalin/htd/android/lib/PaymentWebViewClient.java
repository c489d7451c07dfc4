/*
 * Intercepts navigations in the payment WebView: confirm and cancel links become backend requests
 * through the fragment, while mobile-portal and result pages report the outcome and leave the
 * screen.
 */
package de.norlalin.htd.android.lib;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PaymentWebViewClient extends WebViewClient {
    final PaymentWebViewFragment owner;

    PaymentWebViewClient(PaymentWebViewFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean urlHandled = true;
        // Returning true keeps the WebView from loading confirm or cancel links itself; the
        // fragment parses kundeId and orgName from the query.
        if (url.contains("/confirm?kundeId")) {
            String kundeId = owner.extractKundeId(url);
            String orgName = owner.extractOrgName(url);
            owner.sendConfirmRequest(kundeId, orgName);
        } else if (url.contains("/cancel?kundeId")) {
            String kundeId = owner.extractKundeId(url);
            owner.sendCancelRequest(kundeId);
        } else if (url.contains("/portals/web/mobile") ||
                isPage(url, "CCDPSuccess.html") ||
                isPage(url, "CCDPFail.html")) {

            if (owner.callback != null) {
                if (isPage(url, "CCDPSuccess.html")) {
                    owner.callback.onResult(true);
                } else if (isPage(url, "CCDPFail.html")) {
                    owner.callback.onResult(false);
                }
            }


            owner.getHtdActivity().onBackPressed();
            // false lets the WebView go on to load the url after back is pressed.
            urlHandled = false;
        } else {
            urlHandled = false;
        }

        return urlHandled;
    }

    /**
     * Compares the whole last path segment, so a query string does not matter but a page named
     * xCCDPSuccess.html does not match.
     */
    private static boolean isPage(String url, String pageName) {
        Uri uri = Uri.parse(url);
        return pageName.equals(uri.getLastPathSegment());
    }
}
