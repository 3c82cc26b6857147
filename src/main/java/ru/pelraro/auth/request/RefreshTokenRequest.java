/*
 * Renews an access token. The refresh token given to the constructor is stored and posted with the
 * client id and grant_type refresh_token. Its own processResponse accepts a reply that has an
 * access token without a refresh token, so the stored refresh token stays unchanged.
 */
package ru.pelraro.auth.request;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;

public class RefreshTokenRequest extends TokenRequest {

    public RefreshTokenRequest(UriParamsProvider uriParamsProvider, OAuthClient client, String refreshToken) {
        super(uriParamsProvider, client);
        // Stored up front so that createBody can read it through getRefreshToken.
        setRefreshToken(refreshToken);
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getClient().getClientId()));
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    @Override
    protected void processResponse(HttpResponse2 httpResponse) {
        JSONObject json;
        // the response body holds tokens, so only the status code is logged
        Log.d("OAuthLogin", "response " + httpResponse.getStatusCode());
        try {
            json = new JSONObject(httpResponse.getText());
            // expires_in must be present as well, or getLong throws and the status is not set to
            // OK, although the access token is already stored. If neither an access token nor
            // error_code is present, the status is left unchanged.
            if (json.has(ACCESS_TOKEN_KEY)) {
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
