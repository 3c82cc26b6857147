/*
 * Base for OAuth requests that keeps a refresh token and an OAuthClient for subclasses, which
 * build the URL. It adds a User-Agent header and turns the reply into a status. After
 * executeRequest, a 200 reply leaves status OK and puts the X-Auth-URI response header in
 * getAuthUri(); any other code gives ERROR.
 */
package ru.pelraro.auth.request;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public abstract class BaseOAuthRequest extends SingleRequest {

    private final String refreshToken;
    private final OAuthClient oauthConfig;

    /**
     * Stays null until a 200 reply is processed, and also stays null if that reply has no
     * X-Auth-URI header.
     */
    private String authUri;
    private static final String AUTH_URI_HEADER = "X-Auth-URI";

    public BaseOAuthRequest(UriParamsProvider hostProvider, String refreshToken, OAuthClient oauthConfig) {
        super(hostProvider);
        this.refreshToken = refreshToken;
        this.oauthConfig = oauthConfig;
    }

    public String getAuthUri() {
        return authUri;
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        HttpURLConnection connection = getConnection();
        try {
            // Runs before executeRequest disconnects, so headers are still readable. A non-200
            // code only gets here when it is 400 or above with an error body, and it ends as
            // ERROR.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                setStatus(ResponseStatus.OK);
                authUri = connection.getHeaderField(AUTH_URI_HEADER);
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (IOException e) {
            setStatus(ResponseStatus.IO_ERROR);
            Log.e(getLogTag(), "IOException", e);
        }
    }

    @Override
    protected String getLogTag() {
        return "BaseOAuthLoginRequest";
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // The value comes from the host provider's getAgent(). addRequestProperty adds a value
        // rather than replacing one.
        connection.addRequestProperty(PARAM_HEADER_USER_AGENT, getmHostProvider().getAgent());
    }

    protected OAuthClient getOauthConfig() {
        return oauthConfig;
    }

    protected String getRefreshToken() {
        return refreshToken;
    }
}
