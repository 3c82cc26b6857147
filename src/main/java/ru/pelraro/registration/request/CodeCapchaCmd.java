/*
 * Sends a typed captcha code to the signup confirm endpoint as a form, with the session cookie
 * attached. The form holds a reg_token JSON of account id, captcha value and code, plus the email.
 * A 449 reply sets CAPCHA status and any other error code sets ERROR; the errors are then read
 * through getErrList.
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

public class CodeCapchaCmd extends RegServerRequest {

    /**
     * Timeouts in milliseconds.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000; // milliseconds
    private static final int PARAM_READ_TIMEOUT = 30 * 1000;

    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_CAPCHA = "capcha";
    private static final String ATTR_ID = "id";
    private static final String ATTR_VALUE = "value";

    private static final String ATTR_EMAIL = "email";

    private List<ErrorValues> mErrList;
    /**
     * Sent as the capcha and value entries of reg_token; both are fixed at construction.
     */
    private String mCapcha;
    private String mCode;

    private AccountData mAccountData;

    public CodeCapchaCmd(AccountData data, String capcha, String code, Context context) {

        super(data, context);
        mCapcha = capcha;
        mCode = code;

        mAccountData = data;
    }

    /**
     * Builds two UTF-8 form fields. Both pairs are added inside the try, so if building the JSON
     * fails the body is empty.
     */
    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        JSONObject object;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            object = new JSONObject();
            object.put(ATTR_ID, mAccountData.getId());
            object.put(ATTR_CAPCHA, mCapcha);
            object.put(ATTR_VALUE, mCode);
            pairs.add(new BasicNameValuePair(ATTR_REG_TOKEN, object.toString()));
            pairs.add(new BasicNameValuePair(ATTR_EMAIL, mAccountData.getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    /**
     * Same order as in CheckCaptchaCmd: timeouts, the Cookie header and the POST method are all
     * set before writeRequestBody opens the output stream. Once the connection is made, headers
     * can no longer change.
     */
    @Override
    protected void prepareConnection(HttpURLConnection conn) throws IOException {
        conn.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        conn.setReadTimeout(PARAM_READ_TIMEOUT);
        conn.setDoInput(true);
        setUpSession(conn);
        try {
            conn.setRequestMethod(CheckCaptchaCmd.POST);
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
     * Reads the JSON status field. A 449 sets CAPCHA and parses field errors from body with
     * checkValues. Any other code sets ERROR and keeps the getErrorMessage list only if it is
     * non-empty, so mErrList may stay null. A reply that is not valid JSON changes nothing.
     */
    @Override
    protected void onRespError(HttpResponse2 resp) {
        JSONObject json;
        try {
            json = new JSONObject(resp.getText());
            final String str = json.getString("body");
            final int st = json.getInt("status");
            if (st == 449) {
                setStatus(ResponseStatus.CAPCHA);
                mErrList = checkValues(str);
            } else {
                List<ErrorValues> list = getErrorMessage(st, str);
                if (list.size() > 0) {
                    setStatus(ResponseStatus.ERROR);
                    mErrList = list;
                } else {
                    setStatus(ResponseStatus.ERROR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<ErrorValues> getErrList() {
        return mErrList;
    }

    /**
     * Carries the session cookie stored in the account data.
     */
    protected void setUpSession(URLConnection connection) {
        connection.setRequestProperty(CheckCaptchaCmd.COOKIE, mAccountData.getCookie());
    }

    /**
     * Same path as CheckCaptchaCmd, but without the htmlencoded and client query parameters.
     */
    @Override
    protected Uri createUrl(UriParamsProvider uriParams) {
        Uri uri;
        Builder uriBuilder = uriParams.getUriBuilder();

        uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("signup").appendPath("confirm");
        uri = uriBuilder.build();
        return uri;
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
