/*
 * Immutable holder that AboFragment reads through ErrorStore; a non-empty token makes it open the
 * registration form with that token and the url.
 */
package de.norlalin.htd.android.lib.abo;

/**
 * Answer of web.FetchSubscriptionProcess: the text of the user's subscription state and, when no
 * subscription is registered yet, the bearer token and the URL of the registration endpoint.
 */
public class AboResult {

    private final String token;
    private final String url;
    private final String text;

    public AboResult(String token, String url, String text) {
        this.token = token;
        this.url = url;
        this.text = text;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }
}
