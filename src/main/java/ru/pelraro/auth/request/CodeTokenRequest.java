/*
 * Exchanges an authorization code for tokens. It posts a UTF-8 form with the client id, grant_type
 * authorization_code and the code. It also sends the client id and secret as an HTTP Basic
 * Authorization header. Building the URL and parsing the reply come from TokenRequest.
 */
package ru.pelraro.auth.request;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public class CodeTokenRequest extends TokenRequest {

    private final String authCode;

    public CodeTokenRequest(UriParamsProvider uriParamsProvider, OAuthClient client, String authCode) {
        super(uriParamsProvider, client);
        this.authCode = authCode;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getClient().getClientId()));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", authCode));
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        // This must run before super.prepareConnection, which sets POST and writes the body.
        // HttpURLConnection rejects new request properties once opening the output stream has
        // connected it.
        setAuthorizationHeader(connection);
        super.prepareConnection(connection);
    }

    /**
     * Builds the Basic credentials from "clientId:clientSecret"; getBytes uses the platform
     * default charset.
     */
    private void setAuthorizationHeader(HttpURLConnection connection) {
        // Base64.NO_WRAP omits the trailing newline, so the header value holds no line break.
        String base64EncodedClientIdSecret = Base64.encodeToString(
                (getClient().getClientId() + ":" + getClient().getClientSecret()).getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic " + base64EncodedClientIdSecret);
    }

}
