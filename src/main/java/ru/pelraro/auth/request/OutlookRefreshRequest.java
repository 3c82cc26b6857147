/*
 * Refreshes an Outlook token. It puts the client id, secret, redirect URI, refresh token and
 * scope, plus fixed simple and mob_json flags, into the query of the "oauth2_outlook_token" path.
 * The config and refresh token come from BaseOAuthRequest; only the URL is built here.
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

public class OutlookRefreshRequest extends BaseOAuthRequest {

    public OutlookRefreshRequest(UriParamsProvider uriParamsProvider, String refreshToken, OAuthClient client) {
        super(uriParamsProvider, refreshToken, client);
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getOauthConfig().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getOauthConfig().getClientSecret()));
        params.add(new BasicNameValuePair("redirect_uri", getOauthConfig().getRedirectUri()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getOauthConfig().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        // appendPath adds to whatever path the provider's builder already has. The query is
        // already form-encoded, so encodedQuery keeps it as it is.
        return uriParamsProvider.getUriBuilder().appendPath("oauth2_outlook_token").encodedQuery(URLEncodedUtils.format(params, "UTF-8"))
                .build();

    }
}
