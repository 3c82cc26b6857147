package ru.pelraro.auth.request;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

/**
 * Code request against "oauth2_outlook_token", which also needs the client's redirect_uri.
 */
public class OutlookCodeRequest extends OAuthCodeRequest {

    /**
     * @param o2client     client whose id is sent as "o2client"
     * @param refreshToken token for OAuth
     * @param client       oauth client instance
     */
    public OutlookCodeRequest(UriParamsProvider uriParamsProvider, OAuthClient o2client, String refreshToken, OAuthClient client) {
        super(uriParamsProvider, o2client, refreshToken, client, "oauth2_outlook_token");
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    List<NameValuePair> buildParams() {
        List<NameValuePair> defaultParams = super.buildParams();
        defaultParams.add(new BasicNameValuePair("redirect_uri", getClient().getRedirectUri()));
        return defaultParams;
    }

}
