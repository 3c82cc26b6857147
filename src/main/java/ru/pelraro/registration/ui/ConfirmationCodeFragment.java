/*
 * Drives phone confirmation of a new mailbox through three server steps. The confirm button first
 * sends the phone number by RegistrationCmd; on success codeSent switches it to confirming the
 * code. SignUpWithCookie confirms the code; a LIMIT_EXCEED error loads a captcha and sets
 * captchaShown. After that, CodeCapchaCmd checks captcha and code before sign-up. Every request
 * goes through the static run helper, and accountData is the shared state each step updates.
 * Errors from the phone step end the activity and hand the data back.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CodeCapchaCmd;
import ru.pelraro.registration.request.GetCaptchaRequest;
import ru.pelraro.registration.request.RegistrationCmd;
import ru.pelraro.registration.request.SignUpWithCookie;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.registration.validator.PhoneCodeValidator;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.registration.validator.UserDataValidator;

/**
 * Confirms a new mailbox by phone: the form's data (the activity's "data" extra) is signed up with
 * the phone number, the code sent by SMS confirms it, and a captcha is asked when the server wants
 * one. Sign-up errors go back to the form.
 */
public abstract class ConfirmationCodeFragment extends Fragment {

    /**
     * Sent back with the errors so the form knows which confirmation screen returned them.
     */
    private static final String ACTION = "confirmation_code_action";

    /**
     * Number of characters in the captcha picture.
     */
    static final int CAPTCHA_SIZE = 4;

    /**
     * Taken from the activity's intent on each onCreateView; the steps below write the phone,
     * cookie and password into it.
     */
    private AccountData accountData;
    private PhoneEditor phoneEdit;
    private EditText codeEdit;
    private EditText captchaEdit;
    private ImageView captchaImage;
    private View confirmButton;
    /**
     * Once true, the confirm button stays enabled and confirms the code instead of sending the
     * number again.
     */
    private boolean codeSent;
    /**
     * Once true, code confirmation passes through the captcha check before sign-up.
     */
    private boolean captchaShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reg_confirmation_code, container, false);
        accountData = (AccountData) getActivity().getIntent().getSerializableExtra(AbstractRegistrationFragment.DATA);
        phoneEdit = (PhoneEditor) root.findViewById(R.id.phone_number);
        codeEdit = (EditText) root.findViewById(R.id.code);
        captchaEdit = (EditText) root.findViewById(R.id.capcha_code);
        captchaImage = (ImageView) root.findViewById(R.id.block_capcha);
        confirmButton = root.findViewById(R.id.reg_confirm_button);
        phoneEdit.setPhoneChanged(new PhoneTextLengthChanged() {
            @Override
            public void onPhoneValidationChanged(boolean valid) {
                // The button is usable with a valid number, or at any time once the code was sent.
                confirmButton.setEnabled(valid || codeSent);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeSent) {
                    startConfirmation();
                } else if (isValid(new PhoneNumberValidator(getActivity()), phoneEdit, getPhoneRegView(getView()))) {
                    onSendPhoneCode();
                } else {
                    onPhoneNumberValidatorFailed();
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setPhoneCodeLayoutVisibility uses getView(), which is only set after onCreateView
        // returns; the flags kept in the fragment restore the layouts when the view is rebuilt.
        setPhoneCodeLayoutVisibility(codeSent ? View.VISIBLE : View.GONE);
        setCaptchaLayoutVisibility(captchaShown ? View.VISIBLE : View.GONE);
    }

    protected RegistrationCmd getRegistrationCmd(AccountData accountData) {
        return new RegistrationCmd(accountData, getActivity());
    }

    protected RegViewInterface getPhoneRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.phone);
    }

    protected RegViewInterface getCodeRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.code);
    }

    protected RegViewInterface getCaptchaRegView(View view) {
        return (RegViewInterface) view.findViewById(R.id.capcha_code);
    }

    /**
     * The password the new account signs in with.
     */
    protected String getPasswordForAccount() {
        // signUp writes this back into accountData after the cookie arrives, so subclasses can
        // change the password the account ends up with.
        return accountData.getPassword();
    }

    protected String getPhoneCode() {
        return codeEdit.getText().toString();
    }

    protected void setPhoneCodeLayoutVisibility(int visibility) {
        getView().findViewById(R.id.reg_code).setVisibility(visibility);
    }

    protected void setCaptchaLayoutVisibility(int visibility) {
        captchaImage.setVisibility(visibility);
        getView().findViewById(R.id.reg_capcha_code).setVisibility(visibility);
    }

    protected void prepareUIToShowCode() {
        codeSent = true;
        setPhoneCodeLayoutVisibility(View.VISIBLE);
        confirmButton.setEnabled(true);
        codeEdit.requestFocus();
    }

    /**
     * Signs up with the typed phone number; the server then sends the code by SMS.
     */
    protected void onSendPhoneCode() {
        // The typed phone is stored before the command is built, so the request and any returned
        // data carry it.
        accountData.setPhone(phoneEdit.getPhone());
        final RegistrationCmd cmd = getRegistrationCmd(accountData);
        run(this, cmd, new Runnable() {
            @Override
            public void run() {
                if (cmd.getStatus() == Request.ResponseStatus.OK) {
                    prepareUIToShowCode();
                } else {
                    onPhoneNumberServerError();
                    // returnErrors finishes the activity, so the user lands back on the form with
                    // the server's errors.
                    returnErrors(getActivity(), accountData, ACTION, cmd.getErrorList());
                }
            }
        });
    }

    protected void stopProgress() {
        ((ProgressActivityInterface) getActivity()).dismissProgress();
    }

    protected abstract void onPhoneNumberValidatorFailed();

    protected abstract void onPhoneCodeValidatorFailed();

    protected abstract void onCaptchaValidatorFailed();

    protected abstract void onPhoneNumberServerError();

    protected abstract void onPhoneCodeServerError();

    protected abstract void onCaptchaServerError();

    protected abstract void onRegistrationFailed();

    /**
     * The new mailbox is made: its session cookie signs the account in.
     */
    protected abstract void onAccountRegistered(String cookie, AccountData accountData);

    private void startConfirmation() {
        // The code is checked first in both branches; a bad code stops before any captcha check or
        // request.
        if (!isValid(new PhoneCodeValidator(getActivity()), codeEdit, getCodeRegView(getView()))) {
            onPhoneCodeValidatorFailed();
            return;
        }
        if (!captchaShown) {
            signUp();
        } else if (!isValid(new CaptchaValidator(getActivity()), captchaEdit, getCaptchaRegView(getView()))) {
            onCaptchaValidatorFailed();
        } else {
            final CodeCapchaCmd cmd = new CodeCapchaCmd(accountData, captchaEdit.getText().toString(), getPhoneCode(), getActivity());
            run(this, cmd, new Runnable() {
                @Override
                public void run() {
                    // CAPCHA means the captcha was wrong: a new one is fetched and the typed text
                    // is cleared.
                    if (cmd.getStatus() == Request.ResponseStatus.CAPCHA) {
                        onCaptchaServerError();
                        loadCaptcha();
                    } else if (cmd.getStatus() == Request.ResponseStatus.ERROR || cmd.getStatus() == Request.ResponseStatus.IO_ERROR) {
                        onPhoneCodeServerError();
                        showErrors(getActivity(), cmd.getErrList(), getCaptchaRegView(getView()).getTitleText());
                    } else {
                        // Any status other than CAPCHA, ERROR or IO_ERROR counts as passed and
                        // proceeds to sign-up with the code.
                        signUp();
                    }
                }
            });
        }
    }

    /**
     * Confirms the code and gets the new mailbox's session; a server that asks for too many tries
     * (449) wants a captcha first.
     */
    private void signUp() {
        final SignUpWithCookie cmd = new SignUpWithCookie(getActivity(), accountData, getPhoneCode());
        run(this, cmd, new Runnable() {
            @Override
            public void run() {
                // An OK reply without a cookie is treated as a failure, since the cookie is what
                // signs the account in.
                if (cmd.getStatus() == Request.ResponseStatus.OK && cmd.getCookie() != null) {
                    accountData.setCookie(cmd.getCookie());
                    accountData.setPassword(getPasswordForAccount());
                    onAccountRegistered(accountData.getCookie(), accountData);
                    return;
                }
                onPhoneCodeServerError();
                if (hasError(cmd.getErrorList(), ErrorStatus.LIMIT_EXCEED)) {
                    // loadCaptcha sets captchaShown, so the next confirm click goes through
                    // CodeCapchaCmd first.
                    loadCaptcha();
                } else {
                    onRegistrationFailed();
                    showErrors(getActivity(), cmd.getErrorList(), getCodeRegView(getView()).getTitleText());
                }
            }
        });
    }

    private void loadCaptcha() {
        final GetCaptchaRequest request = new GetCaptchaRequest(getActivity(), CAPTCHA_SIZE);
        run(this, request, new Runnable() {
            @Override
            public void run() {
                // The captcha request's cookie replaces the one in accountData, so the following
                // captcha check carries it.
                accountData.setCookie(request.getCookie());
                captchaImage.setImageBitmap(request.getBitmap());
                captchaEdit.setText("");
                captchaShown = true;
                setCaptchaLayoutVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs the request off the main thread behind the activity's progress, then onDone if the
     * fragment is still attached.
     */
    static void run(final Fragment fragment, Request request, final Runnable onDone) {
        // The activity must implement ProgressActivityInterface, or this cast throws.
        final ProgressActivityInterface progress = (ProgressActivityInterface) fragment.getActivity();
        progress.showProgress(fragment.getString(R.string.progress_message));
        new AsyncTaskCmd(request) {
            @Override
            protected void onAsyncCommandCompleted() {
                progress.dismissProgress();
                // Progress is dismissed either way, but onDone runs only while attached, since it
                // touches views and getActivity().
                if (fragment.getActivity() != null) {
                    onDone.run();
                }
            }
        }.execute();
    }

    /**
     * Also flags the field's registration view, and clears the flag when the value passes.
     */
    private boolean isValid(UserDataValidator validator, EditText field, RegViewInterface regView) {
        boolean valid = isValid(getActivity(), validator, field);
        regView.setError(!valid);
        return valid;
    }

    /**
     * Shows the validator's error on the field, if any.
     */
    public static boolean isValid(Context context, UserDataValidator validator, EditText field) {
        UserDataValidator.Result result = validator.getValidationResult(field.getText().toString());
        // Passing null clears an error left by an earlier check on the same field.
        field.setError(result.isError() ? result.getErrorStr(context) : null);
        return !result.isError();
    }

    private static boolean hasError(List<ErrorValues> errors, ErrorStatus status) {
        // A null list counts as having no errors.
        if (errors != null) {
            for (ErrorValues error : errors) {
                if (error.getErr() == status) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An INVALID error names the field, caption, as the form's getErrorMessage does.
     */
    static void showErrors(Context context, List<ErrorValues> errors, String caption) {
        // Only the first error is shown; a null or empty list shows nothing. For INVALID with
        // caption "Code", the text becomes the error message, " Code ", then the INVALID_END text.
        if (errors != null && !errors.isEmpty()) {
            String message = context.getString(errors.get(0).getErr().getErrorMsg());
            if (errors.get(0).getErr() == ErrorStatus.INVALID) {
                message += " " + caption + " " + context.getString(ErrorStatus.INVALID_END.getErrorMsg());
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the user back to the form with the errors the server found in it.
     */
    static void returnErrors(Activity activity, AccountData accountData, String action, ArrayList<ErrorValues> errors) {
        Intent data = new Intent().putExtra(AbstractRegistrationFragment.DATA, accountData)
                .putExtra(AbstractRegistrationFragment.CONFIRMATION_ACTION, action)
                .putExtra(AbstractRegistrationFragment.ERRORLIST, errors);
        // RESULT_CANCELED together with the data tells the caller to reopen the form with these
        // errors.
        activity.setResult(Activity.RESULT_CANCELED, data);
        activity.finish();
    }
}
