/*
 * Submits the main signup form to api/v1/user/signup: the shared registration fields from
 * getRegList plus a phones entry. The phones value is a JSON array with one object carrying the
 * account phone and fixed visibility, country and mobile values. On a JSON status of 200 the reply
 * body becomes the account id through setId, which the later token request reads. Otherwise the
 * error list is built from the base class parsers. RegistrationCmd starts its chain with this
 * command and reaches it through the CommandExecution visitor.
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class RegCodeCmd extends RegServerRequest implements CommandExecution {
    private AccountData mAccountData;
    private ArrayList<ErrorValues> mErrorList;
    private final static String ATTR_PHONES = "phones";
    private final static String ATTR_PHONES_PHONE = "phone";
    private final static String ATTR_PHONES_VISIBILITY = "visibility";
    private final static String ATTR_PHONES_COUNTRY = "country";
    private final static String ATTR_PHONES_MOBILE = "mobile";
    /**
     * Fixed values sent with every phone entry, whatever the account holds.
     */
    private final static String COUNTRY = "ru";
    private final static String VISIBILITY = "hidden";
    private final static boolean MOBILE = true;


    public RegCodeCmd(AccountData accountData, Context context) {
        super(accountData, context);
        this.mAccountData = accountData;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> regList = getRegList();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(ATTR_PHONES_PHONE, mAccountData.getPhone());
            jObject.put(ATTR_PHONES_VISIBILITY, VISIBILITY);
            jObject.put(ATTR_PHONES_COUNTRY, COUNTRY);
            jObject.put(ATTR_PHONES_MOBILE, MOBILE);
            JSONArray jArray = new JSONArray();
            jArray.put(jObject);
            regList.add(new BasicNameValuePair(ATTR_PHONES, jArray.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UrlEncodedFormEntity(regList, HTTP.UTF_8);
    }



    @Override
    protected void onRespOk(HttpResponse2 response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            String body = jsonObject.getString("body");
            setStatus(Request.ResponseStatus.OK);
            mAccountData.setId(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    /**
     * Logs the body at debug level under a fixed tag.
     */
    private void showError(String body) {
        Log.d("TAG", body);

    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        return uriParamsProvider.getUriBuilder()
                .appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("signup")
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
}
