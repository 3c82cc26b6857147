/*
 * Builds and drives the first registration form: first name, surname and email login, each checked
 * by a validator attached to its field, plus a user-agreement checkbox that enables the Next
 * button. Next validates every field, builds or updates AccountData, checks asynchronously with
 * the server whether the email is taken (showing a progress dialog), and only if it is free starts
 * a confirmation activity for result. A confirmed result finishes the host activity with
 * RESULT_OK; a cancelled one brings back the account data, the confirmation action and any server
 * errors to show. Focusing the email field requests address suggestions, by email if it is valid
 * and otherwise by name. Subclasses supply the domain, the confirmation intent and optional hooks
 * for errors and suggestions.
 */
package ru.pelraro.registration.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.my.mail.R;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.AbstractUserDataCheck;
import ru.pelraro.registration.validator.EmailValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;

public abstract class AbstractRegistrationFragment extends Fragment {

    /**
     * Intent extra keys shared with the confirmation activity; ERRORLIST carries an ArrayList of
     * ErrorValues back on cancel.
     */
    public static final String COOKIE = "cookie";
    public static final String CONFIRMATION_ACTION = "confirmation_action";
    /**
     * Also used as the caption in messages for login and email server errors.
     */
    public static final String E_MAIL = "e-mail";
    public static final String DATA = "data";
    public static final String ERRORLIST = "errorlist";

    private EditText mName;

    private EditText mSurName;

    private EditText mEmail;

    /**
     * These check interfaces are the same EditText objects as the fields above, cast in
     * initUIListeners.
     */
    private CheckEditTextInterface mFirstNameCheckInterface;

    private CheckEditTextInterface mSecondNameCheckInterface;

    private CheckEditTextInterface mEmailCheckInterface;

    private ScrollView mScrollView;

    private Button mNext;

    /**
     * Error-highlight wrappers for the fields; mViewEmail and mEmail are found by the same id, so
     * they are one view reached through two types.
     */
    private RegViewInterface mViewName;

    private RegViewInterface mViewSurName;

    private RegViewInterface mViewEmail;

    private RegErrorsViewInterface mErrors;

    private CheckBox mUserAgreement;

    protected static final int REQUEST_CONFIRM = 1;

    /**
     * Null until Next is pressed, a suggestion request runs, or a cancelled confirmation returns
     * data; the suggestion requests replace it with a new instance.
     */
    private AccountData mAccountData;

    /**
     * Reset to the code action in onCreateView and replaced by the action a cancelled confirmation
     * returns.
     */
    private String mCurAction;

    /**
     * True once a server reply says the address is taken; any edit of the email clears it, and
     * while it is set isAccountDataValid fails.
     */
    private boolean mIsEmailExist = false;

    /**
     * Created on first use and reused for later requests.
     */
    private ProgressDialog mRequestDialog;

    private TextWatcher mEmailWatcher = new TextWatcher() {

        // Clearing the flag on every change makes a new address count as unchecked again.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIsEmailExist = false;
            hideErrors();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher mNamesWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hideErrors();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * When the agreement is unchecked nothing is sent; the form only scrolls down.
     */
    protected void onNextButtonClicked() {
    	if(mUserAgreement.isChecked()){
    		startRegConfirmActivity();
        } else {
            mScrollView.scrollTo(0, mScrollView.getBottom());
        }
    }

    private View.OnClickListener mOnClickNext = new View.OnClickListener() {
        
        public void onClick(View v) {
        	onNextButtonClicked();
        }
    };

    /**
     * Keeps Next enabled exactly while the agreement is checked.
     */
    private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mNext.setEnabled(isChecked);
        }
    };

    private View.OnFocusChangeListener mFocusEmailChange = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus does nothing; only gaining it starts a suggestion request.
            if (hasFocus) {
                getEmailSuggests();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View regView = inflater.inflate(R.layout.registration, null);
        // Every new view starts again with the confirmation-code action.
        mCurAction = "confirmation_code_action";
        mViewName = getFirstNameRegView(regView);
        mViewSurName = getSurNameRegView(regView);
        mViewEmail = (RegViewInterface)regView.findViewById(R.id.email);
        mErrors = (RegErrorsViewInterface)regView.findViewById(R.id.errors);
        mScrollView = (ScrollView)regView.findViewById(R.id.scroll_view);
        mName = (EditText)regView.findViewById(R.id.first_name);
        mSurName = (EditText)regView.findViewById(R.id.last_name);
        mEmail = (EditText)regView.findViewById(R.id.email);
        mUserAgreement = (CheckBox)regView.findViewById(R.id.user_agreement);
        mNext = (Button)regView.findViewById(R.id.next);
        // Fields must be assigned above before initUIListeners casts and wires them.
        initUIValues(regView);
        initUIListeners();
        return regView;
    }

    /**
     * Overridable so a subclass layout can supply other title views for the surname and first
     * name.
     */
    protected RegViewInterface getSurNameRegView(View regView) {
        return (RegViewInterface)regView.findViewById(R.id.last_name_view);
    }

    protected RegViewInterface getFirstNameRegView(View regView) {
        return (RegViewInterface)regView.findViewById(R.id.first_name_view);
    }

    private void initUIValues(View view) {
        
        // The agreement text is HTML; the link movement method makes its links clickable.
        TextView linkTextView = (TextView)view.findViewById(R.id.user_agreement_text);
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkTextView.setText(Html.fromHtml(getResources().getString(R.string.user_agreement_link)));
    }

    private void initUIListeners() {
        // The casts require the layout's EditTexts to implement CheckEditTextInterface, or they
        // throw ClassCastException.
        mSecondNameCheckInterface = (CheckEditTextInterface)mSurName;
        mSecondNameCheckInterface.setOnCheck(new UserDataCheck(new SurnameValidator(getActivity())));
        mUserAgreement.setOnCheckedChangeListener(mCheckListener);
        mEmail.addTextChangedListener(mEmailWatcher);
        mEmail.setOnFocusChangeListener(mFocusEmailChange);
        mName.addTextChangedListener(mNamesWatcher);
        mSurName.addTextChangedListener(mNamesWatcher);
        mEmailCheckInterface = (CheckEditTextInterface)mEmail;
        mEmailCheckInterface.setOnCheck(new UserDataCheck(new EmailValidator(getActivity())));
        mFirstNameCheckInterface = (CheckEditTextInterface)mName;
        mFirstNameCheckInterface.setOnCheck(new UserDataCheck(new NameValidator(getActivity())));
        mNext.setOnClickListener(mOnClickNext);
    }

    /**
     * Connects a validator to the fragment: its error messages go into the fragment's error panel,
     * and its context is the host activity.
     */
    public class UserDataCheck extends AbstractUserDataCheck {

        public UserDataCheck(UserDataValidator userDataValidator) {
            super(userDataValidator);
        }

        @Override
        protected void addError(String errorMsg) {

            AbstractRegistrationFragment.this.addError(errorMsg);
        }

        @Override
        protected Context getContext() {

            return getActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes are ignored. On RESULT_OK the host activity ends with RESULT_OK; on
        // RESULT_CANCELED without data nothing changes.
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    mAccountData = (AccountData)data.getSerializableExtra(DATA);
                    mCurAction = data.getStringExtra(CONFIRMATION_ACTION);
                    // Unchecked cast of the serialized list; a null list shows nothing.
                    ArrayList<ErrorValues> errList = (ArrayList<ErrorValues>)data
                            .getSerializableExtra(ERRORLIST);
                    if (errList != null) {
                        showResErrors(errList);
                    }
                }
            }
        }
    }

    /**
     * The panel is cleared first, so each call shows only this list's errors. For a list holding
     * only a "domain" error no message is added, yet the panel is still shown because the list is
     * not empty.
     */
    public void showResErrors(ArrayList<ErrorValues> errList) {

        hideErrors();
        for (int i = 0; i < errList.size(); i++) {

            processError(errList.get(i));
        }
        if (!errList.isEmpty()) {
            showErrors();
        }
    }

    /**
     * Maps a server error key to a field: login or email adds a captioned message, marks the email
     * and calls its hook; domain only calls its hook and marks the email; name.first and name.last
     * use the title text of their view as caption; password goes to processPasswordError; any
     * other key does nothing.
     */
    protected void processError(ErrorValues err) {
        
            if (err.getKey().equals("login") || err.getKey().equals("email")) {
                addError(getErrorMessage(E_MAIL, err));
                onEmailServerError();
                mViewEmail.setError(true);
            } else if (err.getKey().equals("domain")) {
                onDomainServerError();
                mViewEmail.setError(true);

            } else if (err.getKey().equals("name.first")) {
                addError(getErrorMessage(mViewName.getTitleText(), err));
                onFirstNameServerError();
                mViewName.setError(true);
            } else if (err.getKey().equals("name.last")) {
                addError(getErrorMessage(mViewSurName.getTitleText(), err));
                onSecondNameNameServerError();
                mViewSurName.setError(true);
            } else if (err.getKey().equals("password")) {
                processPasswordError(err);
            }
        
    }
    
    /**
     * Accepts exactly the six keys processError handles, so the two must stay in step.
     */
    public static boolean canProcessError(ErrorValues err) {
    	return (err.getKey().equals("login") || err.getKey().equals("email") ||
    			err.getKey().equals("domain") || err.getKey().equals("name.first")  ||
    			err.getKey().equals("name.last") || err.getKey().equals("password"));
    }
    
    /**
     * Default ignores password errors; subclasses with a password field override it.
     */
    protected void processPasswordError(ErrorValues err) {

    }
    

    /**
     * Clears the panel and all three field highlights.
     */
    protected void hideErrors() {
        mErrors.removeAndHide();
        mViewName.setError(false);
        mViewSurName.setError(false);
        mViewEmail.setError(false);
    }

    /**
     * Only INVALID errors get a caption. For example, INVALID with caption "e-mail" yields the
     * INVALID text, a space, "e-mail", a space and the INVALID_END text; other statuses give just
     * their own message.
     */
    protected String getErrorMessage(String caption, ErrorValues errorValues) {
        StringBuffer error = new StringBuffer();
        error.append(getString(errorValues.getErr().getErrorMsg()));
        if (errorValues.getErr() == ErrorStatus.INVALID) {
            error.append(" ");
            error.append(caption);
            error.append(" ");
            error.append(getString(ErrorStatus.INVALID_END.getErrorMsg()));
        }
        return error.toString();
    }

    /**
     * These server-error hooks do nothing by default and exist for subclasses to override.
     */
    protected void onSecondNameNameServerError() {

    }

    protected void onFirstNameServerError() {

    }

    protected void onDomainServerError() {

    }

    protected void onEmailServerError() {

    }

    protected void onPasswordServerError() {
    }
    

    /**
     * Every field is checked without stopping at the first failure, so all bad fields get marked
     * and their hooks called. Returns true only if all three pass and the email is not known to be
     * taken.
     */
    protected boolean isAccountDataValid() {

        hideErrors();
        boolean isReady = true;
        if (mFirstNameCheckInterface.isCheck()) {
            mViewName.setError(false);
        } else {
            onFirstNameValidatorFailed();
            mViewName.setError(true);
            isReady = false;
        }
        if (mSecondNameCheckInterface.isCheck()) {
            mViewSurName.setError(false);
        } else {
            onSecondNameValidatorFailed();
            mViewSurName.setError(true);
            isReady = false;
        }

        if (mEmailCheckInterface.isCheck()) {
            mViewEmail.setError(false);
        } else {
            onEmailValidatorFailed();
            mViewEmail.setError(true);
            isReady = false;
        }
        // A syntactically valid address still fails while the server has reported it as taken.
        if (mIsEmailExist) {
            onEmailValidatorFailed();
            mViewEmail.setError(true);
            isReady = false;
            mErrors.addError(getString(R.string.email_exists));
        }
        return isReady;
    }

    /**
     * Validator-failure hooks, no-ops by default.
     */
    protected void onEmailValidatorFailed() {

    }

    protected void onSecondNameValidatorFailed() {

    }

    protected void onFirstNameValidatorFailed() {

    }

    protected void addError(String error) {

        mErrors.addError(error);
    }

    /**
     * Passing an empty Rect asks the scroll view to bring the error panel on screen.
     */
    protected void showErrors() {

        mErrors.show();
        mScrollView.requestChildRectangleOnScreen((View)mErrors, new Rect(), false);

    }

    /**
     * Needs valid data and a connection. The callback checks isAdded because the request can
     * finish after the fragment is detached. A taken address is marked and stops the flow;
     * otherwise the confirmation screen opens.
     */
    private void startRegConfirmActivity() {

        if (isAccountDataValid()) {
            updateAccountData();
            if (Util.hasInternetConnection(getActivity())) {
                startProgress();
                final CheckEmailCmd checkEmailCmd = new CheckEmailCmd(mAccountData, getActivity());
                new AsyncTaskCmd(checkEmailCmd){

                    @Override
                    protected void onAsyncCommandCompleted() {
                        if (isAdded()) {
                            stopProgress();
                            if (checkEmailCmd.isEmailExist()) {
                                mErrors.addError(getString(R.string.email_exists));
                                mIsEmailExist = true;
                                mErrors.show();
                                mViewEmail.setError(true);
                            } else {
                                startConfirmationActivity();
                            }
                        }
                    }
                }.execute();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }

        } else {
            showErrors();
        }
    }

    /**
     * Reuses an AccountData restored from a cancelled confirmation instead of replacing it, so the
     * same object goes into the next intent.
     */
    private void updateAccountData() {

        if (mAccountData == null) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(),
                    getLogin(), getDomain().toString(), getPassword());
        } else {
            mAccountData.setAccountData(getUserName(), getSurName(), getBirthday(), getSex(),
                    getLogin(), getDomain(), getPassword());
        }
    }

    /**
     * Defaults for data this form does not collect: no birthday, no password, sex 1; subclasses
     * with those fields override them.
     */
    protected Calendar getBirthday() {

        return null;
    }

    protected String getPassword() {

        return null;
    }

    protected int getSex() {
        return 1;
    }

    private String getSurName() {
        return mSurName.getText().toString();
    }

    private String getUserName() {

        return mName.getText().toString();
    }

    /**
     * Any action other than the code action, including the question action restored from a result,
     * sends the question action. The authenticator response from the host activity's intent is
     * passed along so the confirmation screen can answer the AccountManager request.
     */
    private void startConfirmationActivity() {

        Intent phoneConfirmationActivity = getConfirmationIntent();
        if (mCurAction.equals("confirmation_code_action")) {
            phoneConfirmationActivity.putExtra(CONFIRMATION_ACTION, "confirmation_code_action");
        } else {
            phoneConfirmationActivity.putExtra(CONFIRMATION_ACTION,
                    "confirmation_question_action");
        }
        phoneConfirmationActivity.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                (Parcelable) getActivity().getIntent().getParcelableExtra(
                        AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        putExtrasInConfirmationIntent(phoneConfirmationActivity);
        onConfirmationShow();
        startActivityForResult(phoneConfirmationActivity, REQUEST_CONFIRM);
    }

    /**
     * Puts extras in confirmation intent.
     */
    protected void putExtrasInConfirmationIntent(Intent phoneConfirmationActivity) {

        phoneConfirmationActivity.putExtra(DATA, mAccountData);
    }

    protected abstract void onConfirmationShow();

    protected abstract Intent getConfirmationIntent();

    /**
     * Runs only for a valid email with both names filled in. A taken address is marked only when
     * the returned login and domain still match the current input, since the user may have typed
     * on meanwhile; suggestions are passed on whenever the address exists.
     */
    private void requestAlternativeEmails() {

        mErrors.removeAndHide();

        if (mEmailCheckInterface.isCheck()) {
            if (!mName.getText().toString().equals("") && !mSurName.getText().toString().equals("")) {
                mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(),
                        getLogin(), getDomain(), getPassword());
                final CheckEmailCmd cmd = new CheckEmailCmd(mAccountData, getActivity());
                new AsyncTaskCmd(cmd){

                    @Override
                    protected void onAsyncCommandCompleted() {
                        if (isAdded()) {
                            if (cmd.getStatus() == Request.ResponseStatus.OK) {
                                if (cmd.isEmailExist()) {
                                    if (cmd.getEmail().equals(getLogin())
                                            && getDomain().equals(cmd.getDomain())) {
                                        mErrors.addError(getString(R.string.email_exists));
                                        mIsEmailExist = true;
                                        mErrors.show();
                                        mViewEmail.setError(true);
                                    }
                                    setEmailSuggestions(cmd.getAlternatives());
                                }
                            } else if (cmd.getStatus() == Request.ResponseStatus.ERROR
                                    && cmd.getErrList() != null) {
                                showErrorExistEmail(cmd.getErrList());
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Default drops the suggestions; subclasses override it to show them.
     */
    protected void setEmailSuggestions(List<String> altEmails) {

    }

    /**
     * Needs both names. On an error the existing-email message is shown only if some login has
     * been typed.
     */
    private void requestEmailSuggestsByName() {
        mErrors.removeAndHide();
        if (!mName.getText().toString().equals("") && !mSurName.getText().toString().equals("")) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(),
                    getLogin(), getDomain(), getPassword());
            final GetAltEmailByNameCmd cmd = new GetAltEmailByNameCmd(mAccountData, getActivity());
            new AsyncTaskCmd(cmd){

                @Override
                protected void onAsyncCommandCompleted() {
                    if (isAdded()) {
                        if (cmd.getStatus() == Request.ResponseStatus.OK) {
                            setEmailSuggestions(cmd.getAlternatives());
                        } else if (cmd.getStatus() == Request.ResponseStatus.ERROR) {
                            List<ErrorValues> errList = cmd.getErrList();
                            if (!getLogin().equals("") && errList != null) {
                                showErrorExistEmail(errList);
                            }
                        }
                    }
                }
            }.execute();

        }
    }

    /**
     * Matches the key "e-mail", not "email"; each matching entry adds another copy of the message.
     */
    private void showErrorExistEmail(List<ErrorValues> errList) {

        for (ErrorValues err : errList) {
            if (err.getKey().equals("e-mail")) {
                mErrors.addError(getResources().getString(R.string.email_exists_error));
                mViewEmail.setError(true);
                mIsEmailExist = true;
                mErrors.show();

            }
        }
    }

    /**
     * For example, an empty email field always goes to the by-name request, even when the
     * validator accepts it.
     */
    protected void getEmailSuggests() {
        if (mEmailCheckInterface.isCheck() && !getLogin().equals("")) {
            requestAlternativeEmails();
        } else {
            requestEmailSuggestsByName();
        }
    }

    protected abstract String getDomain();

    /**
     * Lowercased so that login comparisons ignore case, for example "John.Doe" becomes "john.doe".
     */
    protected final String getLogin() {

        return mEmail.getText().toString().toLowerCase();
    }

    /**
     * The message and cancelable flag are set again on every show, including when the dialog is
     * reused.
     */
    private void startProgress() {

        if (mRequestDialog == null) {
            mRequestDialog = new ProgressDialog(getActivity());
        }
        mRequestDialog.setMessage(getResources().getString(R.string.progress_message));
        mRequestDialog.setCancelable(true);
        mRequestDialog.show();
    }

    /**
     * Does nothing if no dialog was ever created.
     */
    protected void stopProgress() {

        if (mRequestDialog != null) {
            mRequestDialog.dismiss();
        }
    }
}
