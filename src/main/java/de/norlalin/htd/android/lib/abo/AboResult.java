package de.norlalin.htd.android.lib.abo;

/**
 * Access to the subscription registration: the bearer token and the URL of the registration
 * endpoint.
 */
public class AboResult {

    private final String token;
    private final String url;

    public AboResult(String token, String url) {
        this.token = token;
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }
}
