/*
 * Asks for an authorization code using a refresh token. The query string under
 * "cgi-bin/<endpoint>" carries the client's id, secret and scope, the refresh token, fixed simple
 * and mob_json flags, and o2Client's id. processResponse reads a JSON reply with a status field
 * and stores the code for getAuthCode. Subclasses pick the endpoint through the constructor and
 * may add parameters by overriding buildParams.
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public abstract class OAuthCodeRequest extends SingleRequest {


    /**
     * o2Client supplies only the "o2client" parameter; client supplies the id, secret and scope.
     */
    final OAuthClient o2Client;
    final String refreshToken;
    final OAuthClient client;
    private final String endpoint;
    public static final String STATUS_KEY = "status";
    public static final String CODE_KEY = "code";

    /**
     * Assigned only when a reply reports ok with a code; null otherwise.
     */
    private String authCode;

    /**
     * @param o2client     client whose id is sent as "o2client"
     * @param refreshToken token for OAuth
     * @param client       oauth client instance
     * @param endpoint     path appended after "cgi-bin"
     */
    protected OAuthCodeRequest(UriParamsProvider uriParamsProvider, OAuthClient o2client, String refreshToken,
                              OAuthClient client, String endpoint) {
        super(uriParamsProvider);
        this.o2Client = o2client;
        this.refreshToken = refreshToken;
        this.client = client;
        this.endpoint = endpoint;
    }


    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        List<NameValuePair> params = buildParams();
        // The parameters are form-encoded here and passed to encodedQuery, so Uri.Builder does not
        // encode them a second time.
        return uriParamsProvider.getUriBuilder().appendPath("cgi-bin").appendPath(endpoint).encodedQuery(URLEncodedUtils.format(params, "UTF-8"))
                .build();
    }

    public OAuthClient getClient() {
        return client;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Package-private, so subclasses in this package can append extra pairs to the mutable list it
     * returns.
     */
    List<NameValuePair> buildParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getClient().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getClient().getClientSecret()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getClient().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        params.add(new BasicNameValuePair("o2client", o2Client.getClientId()));
        return params;
    }

    @Override
    protected void processResponse(HttpResponse2 httpResponse) {
        // the response body holds the auth code, so only the status code is logged
        Log.d("GoogleOAuthCodeRequest", "resp: " + httpResponse.getStatusCode());
        try {
            JSONObject jsonResp = new JSONObject(httpResponse.getText());
            String status = jsonResp.getString(STATUS_KEY);
            // The status is matched case-insensitively. "fail" gives INVALID_LOGIN, while "ok"
            // without a code gives ERROR, as does any other value. A missing status key makes
            // getString throw JSONException, which also ends in ERROR.
            if (status.equalsIgnoreCase("fail")) {
                setStatus(ResponseStatus.INVALID_LOGIN);
            } else if (status.equalsIgnoreCase("ok") && jsonResp.has(CODE_KEY)) {
                setStatus(ResponseStatus.OK);
                authCode = jsonResp.getString(CODE_KEY);
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(ResponseStatus.ERROR);
        }
    }

    public String getAuthCode() {
        return authCode;
    }

}
