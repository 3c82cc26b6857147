/*
 * Exchanges an OAuth authorization code for a refresh token and an access token by sending a form
 * body to o/oauth2/token on the Google accounts host. A PreferenceUriBuilder built from the
 * context and string resources supplies the host, and createBody() supplies the form. The JSON
 * reply fills the two token fields read through the getters. Only a reply that has no "error" key
 * and holds both tokens yields OK.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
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

import com.my.mail.R;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.UriParamsProvider;

public class GoogleAuthCodeExchangeRequest extends FormPostRequest {
    private String refreshToken;
    private String accessToken;
    private final String clientId;
    private final String clientSecret;
    private final String code;

    public GoogleAuthCodeExchangeRequest(Context context, String code, String clientId, String clientSecret) {
        super(new PreferenceUriBuilder(context, "google_accounts", R.string.auth_default_scheme, R.string.google_accounts_host));
        this.code = code;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
        pairs.add(new BasicNameValuePair("code", code));
        pairs.add(new BasicNameValuePair("client_id", clientId));
        pairs.add(new BasicNameValuePair("client_secret", clientSecret));

        // UrlEncodedFormEntity encodes the four pairs as application/x-www-form-urlencoded in the
        // order they were added. Its UnsupportedEncodingException passes out of createBody.
        return new UrlEncodedFormEntity(pairs);
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        // path() replaces whatever path the provider's builder held instead of appending to it.
        return hostProvider.getUriBuilder().path("o/oauth2/token").build();
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder builder) {

    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        String result = response.getText();
        try {
            JSONObject jObject = new JSONObject(result);
            // A reply with an "error" key is logged whole and marked ERROR. Otherwise both keys
            // must be present: for {"access_token":"a"}, getString("refresh_token") throws first,
            // so neither field is set and the catch marks ERROR.
            if (!jObject.has("error")) {
                this.refreshToken = jObject.getString("refresh_token");
                this.accessToken = jObject.getString("access_token");
                setStatus(ResponseStatus.OK);
            } else {
                setStatus(ResponseStatus.ERROR);
                Log.e(getLogTag(), String.format("Google OAuth error response: %s", result));
            }
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            Log.e(getLogTag(), "Error while parsing JSON", e);
            Log.d(getLogTag(), result);
        }
    }

    @Override
    protected String getLogTag() {
        return "GoogleOAuthExchangeAuthTokenRequest";
    }
}
