/*
 * Asks the registration server, by a POST to api/v1/user/exists, for alternative addresses built
 * from the user's names and optional birthday. processResponse checks the HTTP code first, then
 * the status field inside the JSON reply. It hands off to onRespOk or onRespError, which fill the
 * alternatives, returned email, status and field errors that the getters read. The body builder,
 * reply handlers and checkValues are protected, so CheckEmailCmd reuses or overrides them.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.my.mail.R;
import ru.pelraro.auth.request.FormPostRequest;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;

public class GetAltEmailByNameCmd extends FormPostRequest {

    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String NAME = "name";
    public static final String BIRTHDAY = "birthday";
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String EMAIL = "email";
    /**
     * SimpleDateFormat pattern M prints the month number without padding: March is 3, November is
     * 11.
     */
    public static final String FORMAT_MONTH = "M";

    protected List<String> mAlternativesList;
    /**
     * Never set in this class; CheckEmailCmd fills it from the exists flag.
     */
    protected boolean isEmailExist = false;

    /**
     * Starts as the email in the account data; an email returned by the server replaces it.
     */
    protected String mEmail;

    protected List<ErrorValues> mErrList;
    protected AccountData mAccountData;

    public GetAltEmailByNameCmd(AccountData data, Context context) {
        super(new PreferenceUriBuilder(context, "registration", R.string.registration_scheme, R.string.registration_host));
        mAccountData = data;
        mEmail = mAccountData.getEmail();
    }

    /**
     * Sends name as JSON {first, last} and, when a date is set, birthday from createBirthDate,
     * both as UTF-8 form fields. If building the JSON fails, only the pairs already added are
     * sent.
     */
    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        JSONObject full_name;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            full_name = new JSONObject();
            full_name.put(FIRST, mAccountData.getUserName());
            full_name.put(LAST, mAccountData.getSurName());
            if (mAccountData.getDate() != null) {
                final JSONObject birthDate = createBirthDate();

                pairs.add(new BasicNameValuePair(BIRTHDAY, birthDate.toString()));
            }
            pairs.add(new BasicNameValuePair(NAME, full_name.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    /**
     * Example: 5 March 1990 gives day 5, month "3" and year 1990. Day and year are numbers, month
     * is a string.
     */
    private JSONObject createBirthDate() throws JSONException {
        final Calendar calendar = mAccountData.getDate();
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH);

        JSONObject birthDate;
        birthDate = new JSONObject();
        birthDate.put(DAY, calendar.get(Calendar.DATE));
        birthDate.put(MONTH, sdf.format(calendar.getTime()));
        birthDate.put(YEAR, calendar.get(Calendar.YEAR));
        return birthDate;
    }

    public List<ErrorValues> getErrList() {
        return mErrList;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        Uri uri;
        Builder uriBuilder = uriParamsProvider.getUriBuilder();

        uriBuilder.appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("exists");
        uri = uriBuilder.build();

        return uri;
    }

    /**
     * Checks two levels of status. A transport code other than 200 sets IO_ERROR and the body is
     * ignored. Otherwise the JSON status field is read as text and parsed as an int: 200 goes to
     * onRespOk and every other value to onRespError.
     */
    @Override
    protected void processResponse(HttpResponse2 resp) {
        if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
            setStatus(ResponseStatus.IO_ERROR);
        } else {
            Log.d(getLogTag(), "response is " + resp.getText());
            try {
                JSONObject jsonObj = new JSONObject(resp.getText());
                final String str = jsonObj.getString("status");
                int st = Integer.parseInt(str);
                switch (st) {
                    case 200:
                        onRespOk(resp);
                        break;
                    default:
                        onRespError(resp);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only status 400 sets ERROR and parses field errors; any other code leaves the status and
     * mErrList as they were.
     */
    protected void onRespError(HttpResponse2 resp) {
        JSONObject obj;
        try {
            obj = new JSONObject(resp.getText());
            final String bodyStr = obj.getString("body");
            final int st = obj.getInt("status");
            if (st == 400) {
                setStatus(ResponseStatus.ERROR);
                mErrList = checkValues(bodyStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws when body or email is missing, so status is set to OK only after both were
     * read. The list is filled locally and assigned last, so a failure partway through leaves
     * mAlternativesList unchanged.
     */
    protected void onRespOk(HttpResponse2 resp) {
        Log.d("TAG", resp.getText());
        try {
            JSONObject obj = new JSONObject(resp.getText());
            final String bodyStr = obj.getString("body");
            final String emailForCheck = obj.getString(EMAIL);
            if (emailForCheck != null) {
                mEmail = emailForCheck;
            }
            setStatus(ResponseStatus.OK);
            JSONObject strObj = new JSONObject(bodyStr);
            List<String> alternativesList = new ArrayList<String>();

            JSONArray alternatives = strObj.getJSONArray("alternatives");
            for (int i1 = 0; i1 < alternatives.length(); i1++) {
                alternativesList.add(alternatives.getString(i1));
            }
            mAlternativesList = alternativesList;
        } catch (JSONException e) {
            Log.d("TAG", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Maps each field whose value is an object with error "required" to REQUIRED plus the field
     * name. Error "invalid" gives INVALID plus the name with the INVALID_END text appended.
     * Example: {"email":{"error":"invalid"},"x":5} yields one INVALID entry for email and skips x.
     * A field object without an error key throws.
     */
    protected List<ErrorValues> checkValues(String str) throws JSONException {
        List<ErrorValues> strList = new ArrayList<ErrorValues>();
        final JSONObject json = new JSONObject(str);
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (json.get(key) instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) json.get(key);
                if (jsonObject.getString("error").equals("required")) {
                    strList.add(new ErrorValues(ErrorStatus.REQUIRED, key));
                } else if (jsonObject.getString("error").equals("invalid")) {
                    strList.add(new ErrorValues(ErrorStatus.INVALID,
                            key + ErrorStatus.INVALID_END.getErrorMsg()));
                }
            }
        }
        return strList;
    }

    public List<String> getAlternatives() {
        return mAlternativesList;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * The domain comes straight from the account data, not from the reply.
     */
    public String getDomain() {
        return mAccountData.getRegistrationDomain();
    }

    public boolean isEmailExist() {
        return isEmailExist;
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
