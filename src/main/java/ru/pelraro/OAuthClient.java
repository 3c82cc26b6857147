/*
 * Immutable record of one OAuth client registration: its id and secret, the redirect address, the
 * authorization and token endpoints and the scope. Each value is set once by the constructor and
 * afterwards only read through the getters.
 */
package ru.pelraro;

/**
 * OAuth client registration: id, secret and the endpoints and scope the client uses.
 */
public class OAuthClient {

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String authUrl;
    private final String tokenUrl;
    private final String scope;

    /**
     * Stores every argument exactly as given, with no null or format check, so a null passed here
     * comes back unchanged from the matching getter.
     */
    public OAuthClient(String clientId, String clientSecret, String redirectUri, String authUrl, String tokenUrl, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getScope() {
        return scope;
    }
}
