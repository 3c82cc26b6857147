/*
 * Builds the "v5.0/me" URL on a host read through PreferenceUriBuilder and appends the access
 * token as a query parameter. processResponse then reads emails.account from the JSON reply into
 * email for getEmail.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import com.my.mail.R;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.UriParamsProvider;

/**
 * Fetches the account email from the Live API with the given access token.
 */
public class OutlookEmailRequest extends SingleRequest {

    private final String accessToken;
    /**
     * Stays null if the reply lacks emails.account or is not JSON; that failure is only printed,
     * and no status is set here.
     */
    private String email;


    public OutlookEmailRequest(Context context, String accessToken) {
        super(new PreferenceUriBuilder(context, "live_api", R.string.auth_default_scheme, R.string.live_api_host));
        this.accessToken = accessToken;
    }

    /**
     * path() replaces any path the provider's builder already holds rather than appending to it.
     */
    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        // The token is percent-encoded before it is concatenated.
        return Uri.parse(uriParamsProvider.getUriBuilder().path("v5.0/me").build() + "?access_token=" + Uri.encode(accessToken));
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder builder) {
       // no platform-specific parameters
    }

    @Override
    protected void processResponse(HttpResponse2 httpResponse) {
        try {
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
