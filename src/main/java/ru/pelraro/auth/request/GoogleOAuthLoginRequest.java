/*
 * Sends a Google refresh token, with the OAuth client's id, secret and scope, as query parameters
 * to the host's oauth2_google_token path. BaseOAuthRequest handles the reply and keeps the
 * X-Auth-URI header on a 200.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public class GoogleOAuthLoginRequest extends BaseOAuthRequest {

    public GoogleOAuthLoginRequest(UriParamsProvider hostProvider, String refreshToken, OAuthClient oauthConfig) {
        super(hostProvider, refreshToken, oauthConfig);
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        final List<NameValuePair> params = buildParams();
        final Uri.Builder builder = hostProvider.getUriBuilder().appendPath("oauth2_google_token")
                .encodedQuery(URLEncodedUtils.format(params, "UTF-8"));
        return builder.build();
    }

    /**
     * Package-private and in fixed order: six pairs, the last two being constant flags set to "1".
     */
    List<NameValuePair> buildParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getOauthConfig().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getOauthConfig().getClientSecret()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getOauthConfig().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        return params;
    }

    @Override
    protected String getLogTag() {
        return "GoogleOAuthLoginRequest";
    }
}
