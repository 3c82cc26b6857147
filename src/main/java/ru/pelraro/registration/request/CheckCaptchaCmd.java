/*
 * Posts the registration confirmation form to the signup confirm endpoint, with the session cookie
 * attached. The form holds the captcha answer, account id, secret answer and email.
 * prepareConnection sets timeouts and headers, then writes the body that createBody builds.
 * onRespOk keeps the reply's body string for getCookieUrl, and onRespError records ERROR status
 * plus any field errors for getErrorList. onExecuteCommand lets a SecretVisitor dispatch on this
 * concrete type.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class CheckCaptchaCmd extends RegServerRequest implements SecretCommandExecution {

    private static final String CAPCHA = "capcha";
    private static final String REG_ANKETA = "reg_anketa";
    private static final String ID = "id";
    private static final String SECRET = "secret";

    /**
     * Timeouts in milliseconds: 20 s to connect and 30 s for each read.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000; // milliseconds
    private static final int PARAM_READ_TIMEOUT = 30 * 1000;

    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";

    /**
     * POST and COOKIE are public so that CodeCapchaCmd reuses the same method and header names.
     */
    public static final String POST = "POST";

    public static final String COOKIE = "Cookie";

    /**
     * Null until an error reply produces a list.
     */
    private List<ErrorValues> mErrorList;
    private AccountData mAccountData;
    /**
     * Set from the body of a successful reply; null if no success was parsed.
     */
    private String mCookieUrl;

    public CheckCaptchaCmd(AccountData data, Context context) {
        super(data, context);
        mAccountData = data;
    }

    /**
     * Encodes two UTF-8 form fields. The first is reg_anketa, a JSON string of capcha, id and
     * secret; the second is email. If building the JSON fails, only the email pair is sent.
     */
    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        JSONObject object;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            object = new JSONObject();
            object.put(CAPCHA, mAccountData.getCode());
            object.put(ID, mAccountData.getId());
            object.put(SECRET, mAccountData.getSecretAnswer());
            pairs.add(new BasicNameValuePair(REG_ANKETA, object.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pairs.add(new BasicNameValuePair("email", mAccountData.getEmail()));
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    @Override
    protected void onRespOk(HttpResponse2 resp) {
        try {
            JSONObject obj = new JSONObject(resp.getText());
            final String str = obj.getString("body");
            // Status becomes OK only after the body string was read, so a reply without a body
            // leaves both the status and mCookieUrl untouched.
            setStatus(ResponseStatus.OK);
            mCookieUrl = str;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the JSON status field. A 400 means field validation errors, parsed by checkValues; any
     * other code is mapped by getErrorMessage. Status is ERROR in every branch, but mErrorList
     * changes only when a list results: any list for 400, a non-empty one otherwise. A reply that
     * is not valid JSON changes nothing.
     */
    @Override
    protected void onRespError(HttpResponse2 resp) {
        JSONObject json;
        try {
            json = new JSONObject(resp.getText());
            final String str = json.getString("body");
            final int st = json.getInt("status");
            if (st == 400) {
                setStatus(ResponseStatus.ERROR);
                mErrorList = checkValues(str);
            } else {
                List<ErrorValues> list = getErrorMessage(st, str);
                if (list.size() > 0) {
                    setStatus(ResponseStatus.ERROR);
                    mErrorList = list;
                } else {
                    setStatus(ResponseStatus.ERROR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ErrorValues> getErrorList() {
        return mErrorList;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        Uri uri;
        Builder uriBuilder = uriParamsProvider.getUriBuilder();

        uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("signup").appendPath("confirm");

        uriBuilder.appendQueryParameter("htmlencoded",
                String.valueOf(false)).appendQueryParameter("client",
                "mobile");
        uri = uriBuilder.build();

        return uri;
    }

    /**
     * Order matters here. The headers and the method are set before writeRequestBody, because
     * opening the output stream connects, and headers can't be changed after that.
     */
    @Override
    public void prepareConnection(HttpURLConnection conn)
            throws IOException {
        conn.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        conn.setReadTimeout(PARAM_READ_TIMEOUT);
        conn.setDoInput(true);
        setUpSession(conn);
        try {
            conn.setRequestMethod(POST);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            writeRequestBody(conn);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the cookie held in the account data as the Cookie header, so this post belongs to that
     * server session.
     */
    public void setUpSession(URLConnection connection) {
        connection.setRequestProperty(COOKIE, mAccountData.getCookie());
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    /**
     * Double dispatch: calls the SecretVisitor overload for CheckCaptchaCmd.
     */
    @Override
    public void onExecuteCommand(SecretVisitor visitor) {
        visitor.visit(this);
    }

    public String getCookieUrl() {
        return mCookieUrl;
    }

}
