package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriParamsProvider;

/**
 * Fetches the account email from the Live API with the given access token; no UriParamsProvider is
 * passed to the base class.
 */
public class OutlookEmailRequest extends SingleRequest {

    private final String accessToken;
    private String email;


    public OutlookEmailRequest(String accessToken) {
        super(null);
        this.accessToken = accessToken;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        Uri.Builder builder = new Uri.Builder();
        // The token is concatenated without encoding, and the base URL is fixed, so the builder is
        // not used.
        return Uri.parse("https://apis.live.net/v5.0/me?access_token=" + accessToken);
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder builder) {
       // no platform-specific parameters
    }

    @Override
    protected void processResponse(HttpResponse2 httpResponse) {
        try {
            // Expects {"emails":{"account":...}}; on any other shape the email stays null.
            email = new JSONObject(httpResponse.getText()).getJSONObject("emails").getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return "OutlookGetEmailRequest";
    }

    public String getEmail() {
        return email;
    }
}
