/*
 * Asks the server to send a verification code to the account phone by posting to
 * api/v1/tokens/send. The body holds a reg_token JSON with the account id, a target, the only_code
 * format, the phone transport and the phone as address, plus the account email. The id must
 * already be in AccountData; in the chain, RegCodeCmd stores it after a successful signup. The
 * target defaults to user/signup, and subclasses may pass another. Replies map to OK or to an
 * error list in the same way as the other registration commands.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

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

public class RegTokenCmd extends RegServerRequest implements CommandExecution {

    private AccountData mAccountData;
    private final static String ATTR_REG_TOKEN = "reg_token";
    private final static String ATTR_EMAIL = "email";
    private final static String ATTR_REG_TOKEN_ID = "id";
    private final static String ATTR_REG_TOKEN_TARGET = "target";
    private final static String ATTR_REG_TOKEN_FORMAT = "format";
    private final static String ATTR_REG_TOKEN_TRANSPORT = "transport";
    private final static String ATTR_REG_TOKEN_ADDRESS = "address";
    private final static String TOKEN_TARGET = "user/signup";
    private final static String TOKEN_FORMAT = "only_code";
    private final static String TOKEN_TRANSPORT = "phone";
    /**
     * Chosen once per instance and sent as the target field of every body this command builds.
     */
    private final String mTokenTarget;
    private ArrayList<ErrorValues> mErrorList;

    public RegTokenCmd(AccountData accountData, Context context) {
        this(accountData, context, TOKEN_TARGET);
    }

    /**
     * Lets a subclass choose the token target, as RequestCode does with user/signup/mobile.
     */
    public RegTokenCmd(AccountData accountData, Context context, String target) {
        super(accountData, context);
        this.mAccountData = accountData;
        mTokenTarget = target;
    }


    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> regList = new ArrayList<NameValuePair>();
        try {
            if (mAccountData.getId() == null) return null;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ATTR_REG_TOKEN_ID, mAccountData.getId());
            jsonObject.put(ATTR_REG_TOKEN_TARGET, mTokenTarget);
            jsonObject.put(ATTR_REG_TOKEN_FORMAT, TOKEN_FORMAT);
            jsonObject.put(ATTR_REG_TOKEN_TRANSPORT, TOKEN_TRANSPORT);
            jsonObject.put(ATTR_REG_TOKEN_ADDRESS, mAccountData.getPhone());
            regList.add(new BasicNameValuePair(ATTR_REG_TOKEN, jsonObject.toString()));
            regList.add(new BasicNameValuePair(ATTR_EMAIL, mAccountData.getEmail()));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UrlEncodedFormEntity(regList, "UTF-8");
    }

    @Override
    protected void onRespError(HttpResponse2 response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            String body = jsonObject.getString("body");
            int status = jsonObject.getInt("status");
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = checkValues(body);
            } else {
                ArrayList<ErrorValues> errorValues = getErrorMessage(status, body);
                if (errorValues.size() > 0) {
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrorList = errorValues;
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
        // Logs the whole reply text at debug level.
        Log.d("TAG", "onPostExecuteRequest: " + response.getText());

        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            int statusBody = jsonObject.getInt("status");
            if (statusBody == 200) setStatus(Request.ResponseStatus.OK);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        return uriParamsProvider.getUriBuilder()
                .appendPath("api")
                .appendPath("v1")
                .appendPath("tokens")
                .appendPath("send")
                .build();
    }

    @Override
    public void onExecuteCommand(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }
}
