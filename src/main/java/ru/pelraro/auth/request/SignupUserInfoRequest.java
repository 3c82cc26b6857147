/*
 * Fetches the first and last name tied to a signup token from api/v1/user/external, reading
 * body.name.first and body.name.last from the JSON reply. Both names start as empty strings and
 * keep that value unless parsing reaches them.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriParamsProvider;

public class SignupUserInfoRequest extends SingleRequest {

    private String signupToken;

    private String firstName = "";
    private String lastName = "";

    public SignupUserInfoRequest(UriParamsProvider hostProvider, String signupToken) {
        super(hostProvider);
        this.signupToken = signupToken;
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        return hostProvider.getUriBuilder()
                .appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("external")
                .appendQueryParameter("signup_token", signupToken)
                .build();
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        // Adds nothing to the base setup, so only input and the connect and read timeouts apply.
        super.prepareConnection(connection);
    }

    @Override
    protected void processResponse(final HttpResponse2 response) {
        try {
            // getJSONObject and getString throw JSONException when a key is missing, so any gap in
            // body.name ends as ERROR. Because firstName is set before lastName is read,
            // {"body":{"name":{"first":"A"}}} leaves firstName "A", lastName "" and status ERROR.
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            if (body != null) {
                JSONObject names = body.getJSONObject("name");
                if (names != null) {
                    firstName = names.getString("first");
                    lastName = names.getString("last");
                }
            }

            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return "GetCaptchaRequest";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
