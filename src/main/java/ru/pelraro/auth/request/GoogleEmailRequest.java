/*
 * Looks up an account's e-mail address using an OAuth access token. It requests oauth2/v1/userinfo
 * on the Google API host with a Bearer Authorization header and reads the "email" field of the
 * JSON reply into getEmail().
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.my.mail.R;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.UriParamsProvider;

public class GoogleEmailRequest extends SingleRequest {

    final String accessToken;

    String email;
    public GoogleEmailRequest(Context context, String accessToken) {
        super(new PreferenceUriBuilder(context, "google_api", R.string.auth_default_scheme, R.string.google_api_host));
        this.accessToken = accessToken;
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        return hostProvider.getUriBuilder().path("oauth2/v1/userinfo").build();
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder builder) {

    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // setRequestProperty replaces any earlier Authorization value; the token is sent as-is
        // after the "Bearer " prefix.
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        final String result = response.getText();
        try {
            JSONObject jObject = new JSONObject(result);
            // Any reply that parses as JSON and has "email" gives OK. A missing field or non-JSON
            // text gives ERROR and logs the raw text.
            this.email =  jObject.getString("email");
            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            Log.e(getLogTag(), "Error while parsing JSON", e);
            Log.d(getLogTag(), result);
        }
    }

    @Override
    protected String getLogTag() {
        return "GoogleGetEmailRequest";
    }

    public String getEmail() {
        return email;
    }
}
