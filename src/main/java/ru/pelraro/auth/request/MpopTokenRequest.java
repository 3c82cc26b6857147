/*
 * Fetches an API token for an e-mail address from api/v1/tokens, sending the given cookie value as
 * the Cookie request header. The reply body is parsed twice. parseStatus reads the JSON "status"
 * string, which decides the outcome. Only when that string is "200" does parseToken read
 * body.token into getToken().
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriParamsProvider;

public class MpopTokenRequest extends SingleRequest {
    private static final String TAG = MpopTokenRequest.class.getSimpleName();

    private final String email;
    private final String cookie;

    private String token;

    public MpopTokenRequest(UriParamsProvider hostProvider, String mpopCookie, String email) {
        super(hostProvider);
        this.email = email;
        cookie = mpopCookie;
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {

        return hostProvider.getUriBuilder()
                .appendPath("api")
                .appendPath("v1")
                .appendPath("tokens")
                .appendQueryParameter("email", email)
                .build();
    }


    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // Sent exactly as given to the constructor; setRequestProperty replaces any earlier Cookie
        // header.
        connection.setRequestProperty("Cookie", cookie);
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        Log.v(getLogTag(), "processResponse()");
        // The HTTP code and the JSON status are separate checks: an HTTP 200 whose body says
        // {"status":"403"} still ends as INVALID_LOGIN.
        if(response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.v( getLogTag(), "response status code: " + response.getStatusCode());
            setStatus(ResponseStatus.ERROR);
            return;
        }

        Log.v( getLogTag(), this + " response received");

        // Worked cases: {"status":"200","body":{"token":"t"}} gives OK and token t.
        // {"status":"500"} gives ERROR. Text with no status field makes parseStatus return null,
        // which also gives ERROR.
        String status = parseStatus(response.getText());
        if (status != null) {
            if (status.equals("200")) {
                setStatus(ResponseStatus.OK);
                parseToken(response);
            } else if (status.equals("403")) {
                setStatus(ResponseStatus.INVALID_LOGIN);
            } else {
                Log.w(getLogTag(), this + " unknown status " + status);
                setStatus(ResponseStatus.ERROR);
            }
        } else {
            setStatus(ResponseStatus.ERROR);
        }
    }

    /**
     * Status is already OK when this runs, so a malformed body or missing token leaves OK with
     * getToken() null; the status alone does not guarantee a token.
     */
    private void parseToken(HttpResponse2 response) {
        String token = null;
        try {
            final JSONObject jsonObject = new JSONObject(response.getText());
            final JSONObject bodyObject = jsonObject.getJSONObject("body");
            token = bodyObject.getString("token");

        } catch (JSONException e) {
            Log.e(getLogTag(), "error parse new api token", e);
        }
        this.token = token;
        // Logs only whether a token arrived, never its value.
        Log.v(getLogTag(), "token received: " + (token != null));
    }

    /**
     * Returns null when the text is not JSON or lacks "status", printing the stack trace rather
     * than logging under getLogTag().
     */
    String parseStatus(String wholeResponse) {
        String resultStatus = null;
        try {
            final JSONObject jsonObject = new JSONObject(wholeResponse);
            String status = jsonObject.getString("status");
            resultStatus = status;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultStatus;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    public String getToken() {
        return token;
    }
}
