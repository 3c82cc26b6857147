/*
 * Obtains tokens with the password grant. createBody posts the client id, grant_type password, the
 * username and the password as a UTF-8 form to the token path that TokenRequest builds, and
 * TokenRequest parses the reply.
 */
package ru.pelraro.auth.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public class PasswordRequest extends TokenRequest {

    private final String password;
    private final String username;

    public PasswordRequest(UriParamsProvider uriParamsProvider, OAuthClient client, String username, String password) {
        super(uriParamsProvider, client);
        this.username = username;
        this.password = password;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        // Unlike CodeTokenRequest, no Authorization header is added and the client secret is not
        // sent; only the client id identifies the client.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getClient().getClientId()));
        params.add(new BasicNameValuePair("grant_type", "password"));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

}
