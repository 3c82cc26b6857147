/*
 * Runs a sign-in through the authenticator for the account type given at creation and routes each
 * outcome to the host. login() stores the credentials, sends OAuth types with no password to their
 * OAuth screen, and otherwise runs LoginTask. onLoginResult turns the task's bundle into done,
 * failed, pending or error calls. The OAuth and finishing-registration screens return through
 * onActivityResult, which replays login() with the returned or stored credentials. The host must
 * be a LoginListener or a BaseAuthActivity.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.Log;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.mailapp.BaseAuthActivity;
import ru.pelraro.mailapp.DoRegistrationActivity;

/**
 * Signs an account in and hands the session to its activity, a LoginListener. Added with a
 * container it is the sign-in form (login, password, sign-in button, error line); added without
 * one it signs in headless for the screens that call login().
 */
@Log.LogConfig(level = Log.Level.D, tag = "LoginFragment")
public class LoginFragment extends Fragment {

    private static final Log LOG = Log.forClass(LoginFragment.class);

    /**
     * startOAuth resolves these only within this app's own package; when no activity answers the
     * action, the sign-in fails.
     */
    static final String ACTION_ADD_GOOGLE_ACCOUNT = "ru.pelraro.auth.ADD_GOOGLE_ACCOUNT";
    static final String ACTION_ADD_OUTLOOK_ACCOUNT = "ru.pelraro.auth.ADD_OUTLOOK_ACCOUNT";

    private static final String ARG_ACCOUNT_TYPE = "account_type";
    private static final String ARG_EXTRAS = "extras";

    /**
     * Request codes that let onActivityResult tell the OAuth screen from the
     * finishing-registration screen.
     */
    private static final int REQUEST_OAUTH = 1;
    private static final int REQUEST_DOREGISTRATION = 2;

    /**
     * What the hosting activity is told about a sign-in.
     */
    public interface LoginListener {
        void authenticateWithBundle(String authCookie, String formServerResponse, Bundle extras);

        void onAuthStarted();

        /**
         * The sign-in waits for another screen (OAuth or finishing registration).
         */
        void onAuthPending();

        void onAuthDone();

        void onAuthFailed();

        void onLoginCancelled();

        /**
         * A server or network error, with the text to show or null.
         */
        void rememberEmailDomain(String error);

        void onLoadingChanged(boolean show);

        void onFieldsInvalid(int errorCode, String error, List<MailServerParametersRequest.ENUM_INVALID_FIELD> fields);
    }

    private EditText loginEdit;
    private EditText passwordEdit;
    private TextView errorView;

    /**
     * Kept from the latest login() call so that a result from another screen can replay it.
     */
    private String lastLogin;
    private String lastPassword;
    private Authenticator.Type lastType;

    /**
     * LoginTask uses the account type as the Account's type, and copies the extras into the
     * authenticator options with the password added.
     */
    public static LoginFragment newInstance(String accountType, Bundle extras) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_TYPE, accountType);
        args.putBundle(ARG_EXTRAS, extras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no views exist, so errorView stays null, showError does nothing, and
        // only the listener hears of results.
        if (container == null) {
            return null;
        }
        View root = inflater.inflate(R.layout.login_fragment, container, false);
        loginEdit = (EditText) root.findViewById(R.id.login);
        passwordEdit = (EditText) root.findViewById(R.id.password);
        errorView = (TextView) root.findViewById(R.id.login_error);
        loginEdit.setText(getActivity().getIntent().getStringExtra(Authenticator.ADD_ACCOUNT_LOGIN));
        root.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is trimmed, but the password is used exactly as typed.
                String login = loginEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                if (Authenticator.isValidCredentials(login, password)) {
                    login(login, password, Authenticator.getTypeForAccount(login, null));
                } else {
                    showError(R.string.mapp_err_auth);
                }
            }
        });
        return root;
    }

    /**
     * Signs in with the given credentials; an OAuth account without its refresh token first goes
     * through the OAuth screen of its service.
     */
    public void login(String login, String password, Authenticator.Type type) {
        // Stored before any branch, so onActivityResult can replay the call after the OAuth or
        // registration screen.
        lastLogin = login;
        lastPassword = password;
        lastType = type;
        // A null or empty password on either OAuth type goes first to the OAuth screen; when it
        // returns, login() runs again with the returned password.
        if ((type == Authenticator.Type.OAUTH || type == Authenticator.Type.OUTLOOK_OAUTH) && TextUtils.isEmpty(password)) {
            startOAuth(login, type);
            return;
        }
        showError(0);
        getListener().onAuthStarted();
        getListener().onLoadingChanged(true);
        // The task runs the authenticator off the main thread, giving it the application context.
        new LoginTask(getActivity().getApplicationContext(), login, password, type).execute();
    }

    /**
     * The activity is read again on every call, so events go to whichever activity currently hosts
     * the fragment.
     */
    private LoginListener getListener() {
        return getActivity() instanceof LoginListener ? (LoginListener) getActivity() : formListener;
    }

    /** For a host that is only a BaseAuthActivity: the form itself shows the errors. */
    private final LoginListener formListener = new LoginListener() {
        // Only this method acts, handing the session to the host, which must then be a
        // BaseAuthActivity for the cast to succeed.
        public void authenticateWithBundle(String authCookie, String formServerResponse, Bundle extras) {
            ((BaseAuthActivity) getActivity()).authenticateWithBundle(authCookie, formServerResponse, extras);
        }

        public void onAuthStarted() {}

        public void onAuthPending() {}

        public void onAuthDone() {}

        public void onAuthFailed() {}

        public void onLoginCancelled() {}

        public void rememberEmailDomain(String error) {}

        public void onLoadingChanged(boolean show) {}

        public void onFieldsInvalid(int errorCode, String error, List<MailServerParametersRequest.ENUM_INVALID_FIELD> fields) {}
    };

    private void startOAuth(String login, Authenticator.Type type) {
        // OAUTH selects the first action and any other type the second; the account name travels
        // as KEY_ACCOUNT_NAME.
        Intent intent = new Intent(type == Authenticator.Type.OAUTH ? ACTION_ADD_GOOGLE_ACCOUNT : ACTION_ADD_OUTLOOK_ACCOUNT)
                .setPackage(getActivity().getPackageName())
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, login);
        // Checked first so a missing screen reports a failure instead of throwing
        // ActivityNotFoundException.
        if (getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            LOG.warn("no OAuth screen for " + type);
            getListener().onAuthFailed();
            return;
        }
        // Pending is announced only once the screen is known to exist.
        getListener().onAuthPending();
        startActivityForResult(intent, REQUEST_OAUTH);
    }

    /**
     * The checks run in order and the first match wins: network error, then null result (refused
     * credentials, as AbstractAuthHandler.failure returns), then token, login intent, registration
     * data, and finally anything else.
     */
    private void onLoginResult(Bundle result, boolean networkError) {
        if (getActivity() == null) {
            return;
        }
        LoginListener listener = getListener();
        listener.onLoadingChanged(false);
        if (networkError) {
            showError(R.string.network_error);
            listener.rememberEmailDomain(null);
        } else if (result == null) {
            showError(R.string.mapp_err_auth);
            listener.onAuthFailed();
        } else if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            listener.onAuthDone();
            // The auth token carries the session cookie and "security_tokens_extra" carries the
            // form tokens, the same key AccountTokensSaver stores under; the whole bundle goes
            // along as extras.
            listener.authenticateWithBundle(result.getString(AccountManager.KEY_AUTHTOKEN),
                    result.getString("security_tokens_extra"), result);
        } else if (result.containsKey(AccountManager.KEY_INTENT)) {
            // The MAILRU_ACCOUNT_TYPE extra names an Authenticator.Type; valueOf throws
            // IllegalArgumentException for a name that is not one of its constants.
            String type = ((Intent) result.getParcelable(AccountManager.KEY_INTENT)).getStringExtra(Authenticator.MAILRU_ACCOUNT_TYPE);
            if (type != null) {
                startOAuth(lastLogin, Authenticator.Type.valueOf(type));
            } else {
                listener.onAuthFailed();
            }
        } else if (result.containsKey(ParamsAuthStrategy.DOREGISTRATION_PARAMETER)) {
            listener.onAuthPending();
            // The registration data is passed on unchanged under the same key, which is where
            // DoRegistrationFragment reads it.
            startActivityForResult(new Intent(getActivity(), DoRegistrationActivity.class).putExtra(
                    ParamsAuthStrategy.DOREGISTRATION_PARAMETER, (DoregistrationParameter) result.getParcelable(ParamsAuthStrategy.DOREGISTRATION_PARAMETER)),
                    REQUEST_DOREGISTRATION);
        } else {
            // An error bundle, such as the remote-exception one from AbstractAuthHandler.failure,
            // is shown as a network error.
            showError(R.string.network_error);
            listener.rememberEmailDomain(null);
        }
    }

    /**
     * The OAuth screen answers with the account name and its refresh token; a finished registration
     * lets the same credentials sign in again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK from either screen counts as a cancellation, whatever the
        // request code.
        if (resultCode != Activity.RESULT_OK) {
            getListener().onLoginCancelled();
        } else if (requestCode == REQUEST_OAUTH && data != null) {
            // Example: an OAUTH login with an empty password opens the screen, which returns the
            // name and a non-empty token, so this call reaches LoginTask. An empty returned value
            // would open the screen again, and an OK result with null data is ignored.
            login(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), data.getStringExtra(AccountManager.KEY_PASSWORD), lastType);
        } else if (requestCode == REQUEST_DOREGISTRATION) {
            // Replays the stored credentials once registration has finished.
            login(lastLogin, lastPassword, lastType);
        }
    }

    /**
     * 0 hides the error line; any other value is a string resource to show.
     */
    private void showError(int text) {
        if (errorView != null) {
            errorView.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
            if (text != 0) {
                errorView.setText(text);
            }
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, Bundle> {
        private final Context context;
        private final String login;
        private final String password;
        private final Authenticator.Type type;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it; it
         * tells a network failure from a refused login, since both return null.
         */
        private boolean networkError;

        LoginTask(Context context, String login, String password, Authenticator.Type type) {
            this.context = context;
            this.login = login;
            this.password = password;
            this.type = type;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            // Copied so that adding the password leaves the fragment arguments unchanged.
            Bundle extras = getArguments().getBundle(ARG_EXTRAS);
            Bundle options = extras != null ? new Bundle(extras) : new Bundle();
            options.putString(Authenticator.BUNDLE_PARAM_PASSWORD_KEY, password);
            try {
                // The type picks the handler; a null bundle means refused credentials, while a
                // network failure throws.
                return type.getAuthProcessor().authenticate(context,
                        new AccountKey(new Account(login, getArguments().getString(ARG_ACCOUNT_TYPE))), options);
            } catch (NetworkErrorException e) {
                LOG.warn("sign-in failed", e);
                networkError = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bundle result) {
            onLoginResult(result, networkError);
        }
    }
}
