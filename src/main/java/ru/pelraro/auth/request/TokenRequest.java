/*
 * Base for token requests posted to the "token" path; subclasses supply the form body. A JSON
 * reply with both refresh and access tokens fills those fields and the expiry and sets OK. A reply
 * with error_code fills errorCode and error and maps the code to a status through
 * applyErrorStatus. The setters let subclasses parse other reply shapes.
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public abstract class TokenRequest extends FormPostRequest {

    public static final String REFRESH_TOKEN_KEY = "refresh_token";
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String EXPIRES_IN_KEY = "expires_in";

    public static final String ERROR_CODE_KEY = "error_code";
    public static final String ERROR_KEY = "error";

    /**
     * Supplies the client id and secret to subclass bodies and headers.
     */
    private final OAuthClient client;
    private String accessToken;
    /**
     * Holds the raw expires_in number; no unit conversion is done here.
     */
    private long expiresIn;
    private int errorCode;
    private String error;
    private String refreshToken;

    public TokenRequest(UriParamsProvider uriParamsProvider, OAuthClient client) {
        super(uriParamsProvider);
        this.client = client;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        return uriParamsProvider.getUriBuilder().appendPath("token").build();
    }

    /**
     * Parses errorCode to determine status
     */
    protected void applyErrorStatus() {
        // Codes 3 and 6 give INVALID_LOGIN and code 1 gives ERROR. Any other code, such as 2,
        // leaves the status as it was.
        switch (errorCode) {
            case 6:
            case 3: {
                setStatus(ResponseStatus.INVALID_LOGIN);
                break;
            }
            case 1: {
                setStatus(ResponseStatus.ERROR);
                break;
            }
        }
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     *
     * @return error string value provided in json
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public OAuthClient getClient() {
        return client;
    }

    @Override
    protected void processResponse(HttpResponse2 httpResponse) {
        JSONObject json;
        // the response body holds tokens, so only the status code is logged
        Log.d("OAuthLogin", "response " + httpResponse.getStatusCode());
        try {
            json = new JSONObject(httpResponse.getText());
            // expires_in is read with getLong, so a reply without it throws before OK is set. The
            // tokens already read stay stored.
            if (json.has(REFRESH_TOKEN_KEY) && json.has(ACCESS_TOKEN_KEY)) {
                setRefreshToken(json.getString(REFRESH_TOKEN_KEY));
                setAccessToken(json.getString(ACCESS_TOKEN_KEY));
                setExpiresIn(json.getLong(EXPIRES_IN_KEY));
                setStatus(ResponseStatus.OK);
            } else if (json.has(ERROR_CODE_KEY)) {
                setErrorCode(json.getInt(ERROR_CODE_KEY));
                setError(json.getString(ERROR_KEY));
                applyErrorStatus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
