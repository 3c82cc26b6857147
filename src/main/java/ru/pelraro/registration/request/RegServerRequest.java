/*
 * Shared base for the registration requests: it routes each reply by the status inside its JSON,
 * turns error replies into ErrorValues and builds the common signup form fields. processResponse
 * checks the HTTP code first. It then parses the text and calls onRespOk for a JSON status of 200
 * or onRespError for any other value; both are no-ops here for subclasses to override. Subclasses
 * use getErrorMessage for whole-request failures, checkValues for the per-field errors of a 400
 * body, and getRegList for the fields both signup variants send. The base URI comes from a
 * PreferenceUriBuilder keyed by registration.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.my.mail.R;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.FormPostRequest;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.deviceinfo.DeviceIdentity;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;

public abstract class RegServerRequest extends FormPostRequest {
    public static final String ATTR_LOGIN = "login";
    public static final String ATTR_PASSWORD = "password";

    public static final String ATTR_ERROR = "error";
    public static final String ATTR_INVALID = "invalid";
    public static final String ATTR_REQUIRED = "required";
    /**
     * Key under which the server reports errors for the first phone; only this key can produce
     * REACHED_ACCOUNTS.
     */
    public static final String ATTR_PHONE = "phones[0].phone";
    public static final String PREF_KEY = "registration";
    private Context mContext;
    private AccountData mAccountData;

    public RegServerRequest(AccountData accountData, Context context) {
        super(new PreferenceUriBuilder(context, PREF_KEY, R.string.registration_primary, R.string.registration_secondary));
        mAccountData = accountData;
        mContext = context;
    }

    /**
     * Returns at most one entry, chosen by the status. Only 500 keeps the reply text as its value;
     * the other statuses carry an empty string. An unlisted status such as 401 or 502 gives an
     * empty list, which the shown callers turn into ERROR with no details.
     */
    ArrayList<ErrorValues> getErrorMessage(int errorCode, String response) {
        ArrayList<ErrorValues> res = new ArrayList<ErrorValues>();
        switch (errorCode) {
            case 403:
                res.add(new ErrorValues(ErrorStatus.ACCESS_DENIED, ""));
                break;
            case 404:
                res.add(new ErrorValues(ErrorStatus.METHOD_UNAVAILABLE, ""));
                break;
            case 429:
                res.add(new ErrorValues(ErrorStatus.LIMIT_EXCEED_MIN, ""));
                break;
            case 449:
                res.add(new ErrorValues(ErrorStatus.LIMIT_EXCEED, ""));
                break;
            case 500:
                res.add(new ErrorValues(ErrorStatus.SERVERERROR, response));
                break;
            case 503:
                res.add(new ErrorValues(ErrorStatus.SERVER_UNAVAILABLE, ""));
                break;

        }
        return res;
    }

    /**
     * Each top-level key whose value is a JSON object adds at most one entry. "required" and
     * "invalid" map to REQUIRED and INVALID for any key, while the other codes count only under
     * their own key. Example: {"login":{"error":"exists"},"name.first":{"error":"required"}} gives
     * EXISTS and REQUIRED. Keys with non-object values or unknown codes are skipped. A nested
     * object without an error string throws JSONException to the caller.
     */
    ArrayList<ErrorValues> checkValues(String response) throws JSONException {
        ArrayList<ErrorValues> list = new ArrayList<ErrorValues>();
        JSONObject jsonObject = new JSONObject(response);
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String pairs = (String) it.next();
            if (jsonObject.get(pairs) instanceof JSONObject) {
                JSONObject errorKey = (JSONObject) jsonObject.get(pairs);
                if (errorKey.getString(ATTR_ERROR).equals(ATTR_REQUIRED)) {
                    list.add(new ErrorValues(ErrorStatus.REQUIRED, pairs));
                } else if (errorKey.getString(ATTR_ERROR).equals(ATTR_INVALID)) {
                    list.add(new ErrorValues(ErrorStatus.INVALID, pairs));
                }
                if (pairs.equals(ATTR_PHONE) && errorKey.getString(ATTR_ERROR).equals("reached_accounts")) {
                    list.add(new ErrorValues(ErrorStatus.REACHED_ACCOUNTS, pairs));
                }
                if (pairs.equals(ATTR_LOGIN) && errorKey.getString(ATTR_ERROR).equals("exists")) {
                    list.add(new ErrorValues(ErrorStatus.EXISTS, pairs));
                }
                if (pairs.equals(ATTR_PASSWORD)) {
                    if (errorKey.getString(ATTR_ERROR).equals("invalid_only_digits")) {
                        list.add(new ErrorValues(ErrorStatus.DIGISTS, pairs));
                    } else if (errorKey.getString(ATTR_ERROR).equals("invalid_as_username")) {
                        list.add(new ErrorValues(ErrorStatus.ASUSERNAME, pairs));
                    } else if (errorKey.getString(ATTR_ERROR).equals("invalid_as_secret")) {
                        list.add(new ErrorValues(ErrorStatus.ASSECRET, pairs));
                    } else if (errorKey.getString(ATTR_ERROR).equals("invalid_weak")) {
                        list.add(new ErrorValues(ErrorStatus.WEAK, pairs));
                    } else if (errorKey.getString(ATTR_ERROR).equals("invalid_like_username")) {
                        list.add(new ErrorValues(ErrorStatus.PASSWORD_LIKE_USERNAME, pairs));
                    }
                }
            }
        }

        // Errors of form fields are ordered as the fields appear on screen
        Collections.sort(list, new Comparator() {
            // Subtracting priorities cannot overflow, since they lie between 0 and 4.
            // Collections.sort is stable, so entries of equal priority keep the key iteration
            // order. Example: password, phones[0].phone and login end up as phones[0].phone (0),
            // login (3), password (4).
            @Override
            public int compare(Object lhs, Object rhs) {
                ErrorValues firstValues = (ErrorValues) lhs;
                ErrorValues secondValues = (ErrorValues) rhs;
                return getPriority(firstValues.getKey()) - getPriority(secondValues.getKey());
            }

        });
        return list;
    }


    /**
     * Unlisted keys get 0 and so sort ahead of the name, login and password errors.
     */
    public int getPriority(String string) {
        int res = 0;
        if (string.equals("name.first")) {
            res = 1;
        } else if (string.equals("name.last")) {
            res = 2;
        } else if (string.equals(ATTR_LOGIN)) {
            res = 3;
        } else if (string.equals(ATTR_PASSWORD)) {
            res = 4;
        }
        return res;
    }

    /**
     * Builds a fresh list on each call, so callers can append their own pairs. On a JSONException
     * it returns null rather than a partial list.
     */
    List<NameValuePair> getRegList() {
        List<NameValuePair> regList = new ArrayList<NameValuePair>();
        JSONObject jObject = new JSONObject();
        try {
            regList.add(new BasicNameValuePair("login", mAccountData.getLogin()));
            regList.add(new BasicNameValuePair("domain", mAccountData.getRegistrationDomain()));

            jObject = new JSONObject();
            jObject.put("first", mAccountData.getUserName());
            jObject.put("last", mAccountData.getSurName());

            regList.add(new BasicNameValuePair("name", jObject.toString()));
            regList.add(new BasicNameValuePair("lang", DeviceInfo.localeOf(mContext)));
            // Any value other than 1 is sent as female.
            regList.add(new BasicNameValuePair("sex", (mAccountData.getSex() == 1) ? "male" : "female"));

            regList.add(new BasicNameValuePair("device", DeviceIdentity.create(mContext).getDeviceInfo()));

            jObject = new JSONObject();

            // The birthday pair is left out entirely when no date is set.
            Calendar calendar = mAccountData.getDate();
            if (calendar != null) {
                jObject.put("day", calendar.get(Calendar.DAY_OF_MONTH));
                // Formatting sidesteps the zero-based Calendar.MONTH and sends the month as an
                // unpadded string, while day and year go out as numbers. Example: 5 March 1990
                // gives {"day":5,"month":"3","year":1990}.
                jObject.put("month", new SimpleDateFormat("M").format(calendar.getTime()));
                jObject.put("year", calendar.get(Calendar.YEAR));
                regList.add(new BasicNameValuePair("birthday", jObject.toString()));
            }
            String password = mAccountData.getPassword();
            regList.add(new BasicNameValuePair("password", password));

        } catch (JSONException e) {
            e.printStackTrace();
            regList = null;
        }

        return regList;

    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            setStatus(Request.ResponseStatus.IO_ERROR);
        } else {
            Log.d(getLogTag(), "response received");
            try {
                JSONObject rootObject = new JSONObject(response.getText());
                String statusBody = rootObject.getString("status");
                switch (Integer.parseInt(statusBody)) {
                    case 200:
                        onRespOk(response);
                        break;
                    default:
                        onRespError(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * With these no-op defaults, a subclass that does not override a handler leaves the status
     * unchanged for that outcome.
     */
    protected void onRespError(HttpResponse2 response) {
    }

    protected void onRespOk(HttpResponse2 response) {
    }
}
