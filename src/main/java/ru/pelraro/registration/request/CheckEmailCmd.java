/*
 * Checks whether an email address is taken. It posts the email, first and last name, and an
 * optional birthday, then reads back an existence flag and alternative addresses. Both land in
 * fields inherited from GetAltEmailByNameCmd.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.registration.ui.AccountData;

public class CheckEmailCmd extends GetAltEmailByNameCmd {

    public CheckEmailCmd(AccountData data, Context context) {
        super(data, context);
    }

    /**
     * Sends the same fields as the parent body plus email. Birthday is added only when a date is
     * set: 5 March 1990 gives {"day":5,"month":"3","year":1990}, because pattern M prints the
     * month number unpadded.
     */
    @Override
    protected StringEntity createBody() throws UnsupportedEncodingException {
        JSONObject full_name;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            full_name = new JSONObject();
            final String account = mAccountData.getEmail();

            full_name.put(FIRST, mAccountData.getUserName());
            full_name.put(LAST, mAccountData.getSurName());

            final Calendar calendar = mAccountData.getDate();
            if (calendar != null) {
                final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH);

                JSONObject birthDate = new JSONObject();
                birthDate.put(DAY, calendar.get(Calendar.DATE));
                birthDate.put(MONTH, sdf.format(calendar.getTime()));
                birthDate.put(YEAR, calendar.get(Calendar.YEAR));
                pairs.add(new BasicNameValuePair(BIRTHDAY, birthDate.toString()));
            }
            pairs.add(new BasicNameValuePair(EMAIL, account));
            pairs.add(new BasicNameValuePair(NAME, full_name.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    /**
     * Unlike the parent, a blank email in the reply keeps the previous mEmail. The status field
     * then picks the branch: 200 sets OK and stores the alternatives and the exists flag, and 400
     * sets ERROR with field errors. Any other code changes nothing else.
     */
    @Override
    protected void onRespOk(HttpResponse2 resp) {
        try {
            JSONObject obj = new JSONObject(resp.getText());
            final String bodyStr = obj.getString("body");
            final String emailForCheck = obj.getString(EMAIL);

            if (!TextUtils.isEmpty(emailForCheck)) {
                mEmail = emailForCheck;
            }

            int status = obj.getInt("status");
            switch (status) {
                case 200:
                    setStatus(ResponseStatus.OK);
                    // The body field is itself JSON text, so it is parsed a second time. If the
                    // alternatives array or the exists flag is missing, parsing throws and leaves
                    // those fields unset, even though status is already OK.
                    JSONObject strObj = new JSONObject(bodyStr);
                    List<String> alternativesList = new ArrayList<String>();

                    JSONArray alternatives = strObj.getJSONArray("alternatives");
                    for (int i = 0; i < alternatives.length(); i++) {
                        alternativesList.add(alternatives.getString(i));
                    }
                    isEmailExist = strObj.getBoolean("exists");
                    mAlternativesList = alternativesList;
                    break;
                case 400:
                    setStatus(ResponseStatus.ERROR);
                    mErrList = checkValues(bodyStr);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
