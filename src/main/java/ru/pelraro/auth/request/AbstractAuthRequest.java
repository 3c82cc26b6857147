/*
 * Holds one sign-in request to the mail auth server and what its answer says. processResponse
 * first reads the Mpop cookie. A 200 answer with that cookie counts as a session, and its body is
 * kept as the form response. Any other answer is mapped from its JSON "status" to a
 * ResponseStatus. The registration status also fills the registration and captcha fields. The
 * getters only mean something after the request has run; until then they return null or false.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriParamsProvider;

/**
 * A sign-in request to the mail auth server. A 200 answer that sets the "Mpop" cookie is a
 * session; otherwise the JSON "status" of the answer tells what the server wants first:
 * "fail", "oauth_required", "oauth_outlook_required", "mail_server_settings_required",
 * "captcha_error" or "external_account_registration_required" (with "registration_id",
 * "captcha_required", a base64 "captcha" image, "first_name", "last_name" and an "mrcu" cookie).
 */
public abstract class AbstractAuthRequest extends SingleRequest {

    private String mpopCookie;
    private String formResponse;
    private String externalAccountRegistrationId;
    private boolean captchaRequired;
    private Bitmap captcha;
    private String firstName;
    private String lastName;
    private String mrcuCookie;

    protected AbstractAuthRequest(Context context, UriParamsProvider hostProvider) {
        super(hostProvider);
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // The user agent comes from the host provider.
        connection.addRequestProperty(PARAM_HEADER_USER_AGENT, getmHostProvider().getAgent());
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        String text = response.getText();
        // The cookie is read for every answer, so getMpopCookie may be null or stale-free only
        // after a successful session.
        setMpopCookie(extractCookie(getConnection(), "Mpop"));
        // Both checks are needed: a 200 without a Mpop cookie is not a session and goes on to the
        // status mapping.
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(getMpopCookie())) {
            formResponse = text;
            setStatus(ResponseStatus.OK);
            return;
        }
        // If the body is not JSON, the status stays "", no named branch matches, and only the HTTP
        // code decides.
        String status = "";
        JSONObject json = null;
        try {
            json = new JSONObject(text);
            status = json.optString("status");
        } catch (JSONException e) {
            // not a JSON answer: only the HTTP status is left to go by
        }
        if ("oauth_required".equals(status)) {
            setStatus(ResponseStatus.OAUTH_REQUIRED);
        } else if ("oauth_outlook_required".equals(status)) {
            setStatus(ResponseStatus.OAUTH_OUTLOOK_REQUIRED);
        } else if ("mail_server_settings_required".equals(status)) {
            setStatus(ResponseStatus.MAIL_SERVER_SETTINGS_REQUIRED);
        } else if ("captcha_error".equals(status)) {
            setStatus(ResponseStatus.CAPTCHA_ERROR);
        } else if ("external_account_registration_required".equals(status)) {
            // json is not null here, because a non-empty status can only come from a successful
            // parse.
            externalAccountRegistrationId = json.optString("registration_id");
            captchaRequired = json.optBoolean("captcha_required");
            String image = json.optString("captcha");
            // Without an image the captcha stays null; BitmapFactory also returns null for bytes
            // it cannot decode.
            if (!TextUtils.isEmpty(image)) {
                byte[] bytes = Base64.decode(image, Base64.DEFAULT);
                captcha = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            firstName = json.optString("first_name");
            lastName = json.optString("last_name");
            mrcuCookie = extractCookie(getConnection(), "mrcu");
            setStatus(ResponseStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED);
        } else if ("fail".equals(status) || response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            setStatus(ResponseStatus.INVALID_LOGIN);
        } else {
            setStatus(ResponseStatus.ERROR);
        }
    }

    public String getMpopCookie() {
        return mpopCookie;
    }

    protected void setMpopCookie(String mpopCookie) {
        this.mpopCookie = mpopCookie;
    }

    /**
     * The body of a successful answer, which carries the session's form tokens.
     */
    public String getFormResponse() {
        return formResponse;
    }

    public String getExternalAccountRegistrationId() {
        return externalAccountRegistrationId;
    }

    public boolean isCaptchaRequired() {
        return captchaRequired;
    }

    public Bitmap getCaptcha() {
        return captcha;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMrcuCookie() {
        return mrcuCookie;
    }
}
