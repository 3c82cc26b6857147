package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriParamsProvider;

public class GoogleEmailRequest extends SingleRequest {

    final String accessToken;

    String email;
    public GoogleEmailRequest(String accessToken) {
        super(null);
        this.accessToken = accessToken;
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        return Uri.parse("https://www.googleapis.com/oauth2/v1/userinfo");
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder builder) {

    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        final String result = response.getText();
        try {
            JSONObject jObject = new JSONObject(result);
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
