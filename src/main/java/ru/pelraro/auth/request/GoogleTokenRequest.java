/*
 * Specialises OAuthCodeRequest by passing it the oauth2_google_token path segment; URL building
 * and reply handling belong to that base.
 */
package ru.pelraro.auth.request;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public class GoogleTokenRequest extends OAuthCodeRequest {

    public GoogleTokenRequest(UriParamsProvider hostProvider, OAuthClient oauthConfig, String code, final OAuthClient clientConfig) {
        super(hostProvider, oauthConfig, code, clientConfig, "oauth2_google_token");
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
