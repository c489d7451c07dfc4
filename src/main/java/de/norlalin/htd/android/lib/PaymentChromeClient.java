/*
 * Forwards WebView load progress, 0 to 100, to the owning fragment, which updates its bar and
 * hides it once loading completes.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class PaymentChromeClient extends WebChromeClient {
    final PaymentWebViewFragment owner;

    PaymentChromeClient(PaymentWebViewFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        owner.setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }
}
