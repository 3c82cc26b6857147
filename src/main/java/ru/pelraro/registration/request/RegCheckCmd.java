/*
 * Confirms a signup by posting the entered code to api/v1/user/signup/confirm and handling the
 * reply that the shared response routing passes here. The form carries a reg_token JSON holding
 * the account id and the code, plus the account email. A reply whose JSON status is 200 stores its
 * body string for getCookieUrl. Any other status fills the error list through the base class
 * parsers. onExecuteCommand hands the finished command to a SignupVisitor so the caller can read
 * either result.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class RegCheckCmd extends RegServerRequest implements SignupExecution {


    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_ID = "id";
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_VALUE = "value";

    /**
     * Null until an error reply is parsed into entries; a status that getErrorMessage does not map
     * also leaves it null.
     */
    private ArrayList<ErrorValues> mErrList;
    private String mCode;
    private AccountData mAccountData;
    /**
     * Set only by a success reply; it stays null if that reply's JSON has no body string.
     */
    private String mCookieUrl;

    public RegCheckCmd(Context context, AccountData accountData, String code) {
        super(accountData, context);
        this.mCode = code;
        mAccountData = accountData;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrList;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> arguments = new ArrayList<>();
        try {
            JSONObject jSONObject;
            jSONObject = new JSONObject();
            jSONObject.put(ATTR_ID, mAccountData.getId());
            jSONObject.put(ATTR_VALUE, mCode);
            arguments.add(new BasicNameValuePair(ATTR_REG_TOKEN, jSONObject.toString()));
            arguments.add(new BasicNameValuePair(ATTR_EMAIL, mAccountData.getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UrlEncodedFormEntity(arguments, "UTF-8");
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriProvider) {
        return uriProvider.getUriBuilder()
                .appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("signup")
                .appendPath("confirm")
                .appendQueryParameter("htmlencoded", String.valueOf(false))
                .appendQueryParameter("client", "mobile")
                .build();
    }

    @Override
    protected void onRespError(HttpResponse2 response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            String body = jsonObject.getString("body");
            int status = jsonObject.getInt("status");
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                mErrList = checkValues(body);
            } else {
                ArrayList<ErrorValues> errorValues = getErrorMessage(status, body);
                if (errorValues.size() > 0) {
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrList = errorValues;
                } else {
                    setStatus(Request.ResponseStatus.ERROR);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRespOk(HttpResponse2 response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            String body = jsonObject.getString("body");
            setStatus(Request.ResponseStatus.OK);
            mCookieUrl = body;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getCookieUrl() {
        return mCookieUrl;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    public void onExecuteCommand(SignupVisitor visitor) {
        visitor.visit(this);
    }

}
