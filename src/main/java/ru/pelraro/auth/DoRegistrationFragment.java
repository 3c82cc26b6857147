/*
 * Collects the name, captcha and consent that finish a registration and posts them to the server.
 * The parameter from the activity intent prefills the name fields and the captcha image, and the
 * agreement checkbox gates the done button. A click validates the fields and, when all pass, runs
 * DoRegistrationRequest in an AsyncTask whose status either finishes the activity or shows a
 * toast. Subclasses supply only the layout, which must hold the doreg_* views.
 */
package ru.pelraro.auth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.auth.request.FormPostRequest;
import ru.pelraro.auth.request.HttpResponse2;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.ui.ConfirmationCodeFragment;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;

/**
 * Finishes the mailbox of an account signed in through another service: the user checks the name
 * the server suggested, types the captcha when asked and accepts the terms; the activity then
 * ends with RESULT_OK so the sign-in can be run again. The data comes in the activity's
 * "doregistration_parameter" extra.
 */
public abstract class DoRegistrationFragment extends Fragment {

    /**
     * Null when the intent lacks the extra; the fields then start empty and the captcha stays
     * hidden.
     */
    private DoregistrationParameter parameter;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText captchaEdit;
    private CheckBox agreementCheckBox;
    private View doneButton;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // Read before bindViews, because bindViews uses it to prefill the fields and to choose
        // whether the captcha is visible.
        parameter = getActivity().getIntent().getParcelableExtra(ParamsAuthStrategy.DOREGISTRATION_PARAMETER);
        bindViews(root);
        return root;
    }

    protected void bindViews(View root) {
        firstNameEdit = (EditText) root.findViewById(R.id.doreg_first_name);
        lastNameEdit = (EditText) root.findViewById(R.id.doreg_last_name);
        captchaEdit = (EditText) root.findViewById(R.id.doreg_captcha);
        agreementCheckBox = (CheckBox) root.findViewById(R.id.doreg_agreement);
        doneButton = root.findViewById(R.id.doreg_done);
        ImageView captchaImage = (ImageView) root.findViewById(R.id.doreg_captcha_image);
        if (parameter != null) {
            firstNameEdit.setText(parameter.firstName);
            lastNameEdit.setText(parameter.lastName);
            captchaImage.setImageBitmap(parameter.captcha);
        }
        // Visible only when there is a parameter whose captchaRequired is true; otherwise the
        // image and its field are both GONE, which also skips captcha validation on click.
        int captchaVisibility = parameter != null && parameter.captchaRequired ? View.VISIBLE : View.GONE;
        captchaImage.setVisibility(captchaVisibility);
        captchaEdit.setVisibility(captchaVisibility);
        // Sets the button to the checkbox's current state, since the listener below fires only on
        // later changes.
        doneButton.setEnabled(agreementCheckBox.isChecked());
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doneButton.setEnabled(isChecked);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                // The &= form calls every validator even after one has failed, so all fields are
                // checked on each click; for example, an empty first name does not stop the
                // surname check.
                boolean valid = ConfirmationCodeFragment.isValid(context, new NameValidator(context), firstNameEdit);
                valid &= ConfirmationCodeFragment.isValid(context, new SurnameValidator(context), lastNameEdit);
                if (captchaEdit.getVisibility() == View.VISIBLE) {
                    valid &= ConfirmationCodeFragment.isValid(context, new CaptchaValidator(context), captchaEdit);
                }
                if (valid) {
                    send();
                }
            }
        });
    }

    /**
     * Accessors for subclasses, usable only after onCreateView has bound the views.
     */
    protected CheckBox getAgreementCheckBox() {
        return agreementCheckBox;
    }

    protected EditText getFirstNameEdit() {
        return firstNameEdit;
    }

    protected EditText getLastNameEdit() {
        return lastNameEdit;
    }

    protected EditText getCaptchaEdit() {
        return captchaEdit;
    }

    private void send() {
        // Disabled while the request runs so repeated taps cannot post twice; onPostExecute
        // enables it again.
        doneButton.setEnabled(false);
        // Field texts are read here on the main thread; the captcha text is taken even when
        // hidden, but the body includes it only when captchaRequired is true.
        final DoRegistrationRequest request = new DoRegistrationRequest(getActivity(), parameter,
                firstNameEdit.getText().toString(), lastNameEdit.getText().toString(), captchaEdit.getText().toString());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                request.executeRequest();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Null when the fragment was detached while the request ran; the result is then
                // dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                doneButton.setEnabled(true);
                if (request.getStatus() == Request.ResponseStatus.OK) {
                    // RESULT_OK makes LoginFragment replay the stored login and password.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    // Shows the server's body text when it gave one, else the generic network
                    // error string; a reply that is not JSON also lands here with no text.
                    Toast.makeText(activity, request.error != null ? request.error : activity.getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Posts the finished data to "api/v1/user/external" of the registration server, with the
     * captcha session cookie; the answer is {"status": 200, "body": ...}.
     */
    private static class DoRegistrationRequest extends FormPostRequest {
        private final DoregistrationParameter parameter;
        private final String firstName;
        private final String lastName;
        private final String captcha;
        /**
         * Set only by processResponse when the status is not 200, and read on the main thread
         * after the request finishes.
         */
        private String error;

        DoRegistrationRequest(Context context, DoregistrationParameter parameter, String firstName, String lastName, String captcha) {
            // Scheme and host come from PreferenceUriBuilder under the "registration" key,
            // together with its two scheme and host resources.
            super(new PreferenceUriBuilder(context, "registration", R.string.registration_scheme, R.string.registration_host));
            this.parameter = parameter;
            this.firstName = firstName;
            this.lastName = lastName;
            this.captcha = captcha;
        }

        @Override
        protected Uri createUrl(UriParamsProvider hostProvider) {
            return hostProvider.getUriBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("external").build();
        }

        @Override
        protected void prepareConnection(HttpURLConnection connection) throws IOException {
            // The captcha session cookie is set before the base class prepares the connection;
            // when there is no cookie, the header is left out.
            if (parameter.mrcuCookie != null) {
                connection.setRequestProperty("Cookie", "mrcu=" + parameter.mrcuCookie);
            }
            super.prepareConnection(connection);
        }

        @Override
        protected StringEntity createBody() throws UnsupportedEncodingException {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("signup_token", parameter.externalRegistrationId));
            params.add(new BasicNameValuePair("name.first", firstName));
            params.add(new BasicNameValuePair("name.last", lastName));
            // The captcha field is sent only when the parameter asked for one, which matches its
            // visibility on screen.
            if (parameter.captchaRequired) {
                params.add(new BasicNameValuePair("capcha", captcha));
            }
            // Form-encoded as UTF-8, so names with non-ASCII characters travel percent-encoded.
            return new UrlEncodedFormEntity(params, "UTF-8");
        }

        @Override
        protected void processResponse(HttpResponse2 response) {
            try {
                JSONObject json = new JSONObject(response.getText());
                // The outcome is the "status" number inside the JSON, not the HTTP code:
                // {"status":200} gives OK, while {"status":400,"body":"Name taken"} gives ERROR
                // with that text. A missing status reads as 0 and fails.
                if (json.optInt("status") == HttpURLConnection.HTTP_OK) {
                    setStatus(ResponseStatus.OK);
                } else {
                    // The null fallback keeps error null when body is absent, so the toast falls
                    // back to the generic text.
                    error = json.optString("body", null);
                    setStatus(ResponseStatus.ERROR);
                }
            } catch (JSONException e) {
                // Unparsable text, such as an HTML error page, gives ERROR with error still null.
                setStatus(ResponseStatus.ERROR);
            }
        }

        @Override
        protected String getLogTag() {
            return "DoRegistrationRequest";
        }
    }
}
