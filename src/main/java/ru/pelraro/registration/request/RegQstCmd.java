/*
 * Submits the signup form variant that carries a secret question instead of a phone, posted to the
 * same api/v1/user/signup path. The body is the shared getRegList fields plus a restore JSON with
 * the secret, its answer and an additional email. A success reply stores its body as the account
 * id, and an error reply is parsed into a list exposed by getErrorList. The command dispatches to
 * a SecretVisitor rather than the visitor used by the phone-based commands.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class RegQstCmd extends RegServerRequest implements SecretCommandExecution {
    /**
     * Appended as an already-encoded path, so the slashes separate three segments rather than
     * being encoded.
     */
    private static final String URL = "api/v1/user/signup";
    private static final String ATTR_RESTORE = "restore";
    private static final String ATTR_RESTORE_SECRET = "secret";
    private static final String ATTR_RESTORE_SECRET_ANSWER = "secret_answer";
    private static final String ATTR_RESTORE_ADDITIONAL_EMAIL = "additional_email";

    private AccountData mAccountData;
    /**
     * Declared as List so either parser's result fits; null until an error reply is parsed.
     */
    private List<ErrorValues> mErrorList;


    public RegQstCmd(AccountData accountData, Context context) {
        super(accountData, context);
        this.mAccountData = accountData;
    }

    @Override
    protected void onRespOk(HttpResponse2 response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            String body = jsonObject.getString("body");
            setStatus(Request.ResponseStatus.OK);
            mAccountData.setId(body);
        } catch (JSONException e) {
            setStatus(Request.ResponseStatus.ERROR);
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
                List<ErrorValues> errorValues = getErrorMessage(status, body);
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
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        return uriParamsProvider.getUriBuilder().appendEncodedPath(URL).build();
    }

    @Override
    public void onExecuteCommand(SecretVisitor visitor) {
        visitor.visit(this);
    }

    public List<ErrorValues> getErrorList() {
        return mErrorList;
    }

    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        List<NameValuePair> regList = getRegList();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(ATTR_RESTORE_SECRET, mAccountData.getSecret());
            jObject.put(ATTR_RESTORE_SECRET_ANSWER, mAccountData.getSecretAnswer());
            jObject.put(ATTR_RESTORE_ADDITIONAL_EMAIL, mAccountData.getAdditEmail());
            regList.add(new BasicNameValuePair(ATTR_RESTORE, jObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UrlEncodedFormEntity(regList, HTTP.UTF_8);
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
