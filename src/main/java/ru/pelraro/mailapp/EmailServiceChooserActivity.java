/*
 * Shows a screen of mail-service buttons and sends the user to the matching login or registration
 * activity, each started for a result. onCreate first makes sure a view-less
 * ServiceChooserResultFragment exists. It then checks the intent extras and may skip the chooser:
 * a service type together with a login goes straight to login, an account type picks OAuth or
 * domain login, and a sign-up flag starts registration. Results from the login, Google-account and
 * registration activities come back through onActivityResult, where RESULT_OK from any of them
 * finishes this activity with RESULT_OK. The LoginListener callbacks show a progress dialog while
 * authentication runs and dismiss it, with a toast, on failure or network error.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.ctrl.CustomProgressDialog;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.fragments.mailbox.ServiceChooserResultFragment;
import ru.pelraro.fragments.registration.RegistrationHelper;
import ru.pelraro.registration.ui.Util;
import ru.pelraro.util.Flurry;

@Log.LogConfig(tag = "EmailServiceChooserActivity", level = Log.Level.D)
public class EmailServiceChooserActivity extends BaseAuthActivity implements LoginFragment.LoginListener, RegistrationHelper.RegisterListener, AuthCallback {
    /**
     * Action strings for createGoogleAccountIntent and createMyComLoginIntent; both intents are
     * limited to this app's own package, so only this app's activities receive them.
     */
    public static final String ACTION_PICK_GOOGLE_ACCOUNT = "com.my.auth.PICK_GOOGLE_ACCOUNT";
    public static final String ACTION_LOGIN_SMS = "com.my.auth.LOGIN_SMS";

    public static final String TAG_ACTIONS_DIALOG = "my_com_actions_dialog";

    /**
     * REQUEST_GOOGLE_ACCOUNT, REQUEST_LOGIN and REQUEST_REGISTRATION are the only codes
     * onActivityResult reacts to.
     */
    public static final int REQUEST_GOOGLE_ACCOUNT = 3465;
    public static final int REQUEST_LOGIN = 3463;
    public static final int REQUEST_REGISTRATION = 3464;
    /**
     * Tag used to find the view-less fragment again after the activity is recreated.
     */
    private static final String TAG_FRAGMENT = "fragment";
    /**
     * The action dialog returns its choice to loginFragment under this code, not to this activity.
     */
    public static final int REQUEST_SELECT_ACTION = 134;
    private static final Log LOG = Log.forClass(EmailServiceChooserActivity.class);

    /**
     * Replaced on every onAuthStarted, so only the most recently shown dialog can be dismissed.
     */
    private CustomProgressDialog progressDialog;

    private Fragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        // Reusing a fragment the FragmentManager restored, for example after a rotation, avoids
        // adding a second one under the same tag.
        loginFragment = fm.findFragmentByTag(TAG_FRAGMENT);
        if (loginFragment == null) {
            loginFragment = new ServiceChooserResultFragment();
            final FragmentTransaction ft = fm.beginTransaction();
            // Added without a container id, so the fragment has no view and only receives
            // callbacks, such as the action dialog's result.
            ft.add(loginFragment, TAG_FRAGMENT);
            // commitAllowingStateLoss does not throw if state was already saved, and
            // executePendingTransactions runs the add now rather than on a later main-loop pass.
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        // initState runs only while getState returns 0, so any other stored registration state
        // survives when this activity is recreated.
        if (RegistrationHelper.getState(this) == 0) {
            RegistrationHelper.initState(this);
        }
        // Routing order: an explicit service type plus login wins, then the account type, then the
        // sign-up flag; with none of these the chooser is simply shown.
        String serviceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        String addAccountLogin = getIntent().getStringExtra("add_account_login");
        boolean isSignUp = getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
        // Both extras are needed; if only one is present, routing falls through to the
        // account-type checks.
        if (serviceType != null && addAccountLogin != null) {
            startAddAccountLogin(serviceType, addAccountLogin);
        } else {
            String mailAccountType = getIntent().getStringExtra("mailru_accountType");
            if (isOAuthType(mailAccountType)) {
                // The plain OAUTH type goes through startGoogleLogin, which may open the account
                // picker; every other OAuth type goes straight to startLoginWithType.
                if (mailAccountType.equals(Authenticator.Type.OAUTH.toString())) {
                    startGoogleLogin();
                } else {
                    startLoginWithType(mailAccountType);
                }
            } else if (mailAccountType != null) {
                // A non-null type that is not OAuth uses the generic domain login.
                hasAccount("LOGIN_TO_OTHER_DOMAIN");
            } else if (isSignUp) {
                // The sign-up flag leads to registration with myCom set to true, through onClosed.
                onClosed();
            }
            // else do nothing and show service chooser
        }

        // These steps run on every path, so the chooser layout is set even after a login activity
        // has been started; it stays underneath until a result comes back.
        getSupportActionBar().hide();
        setContentView(R.layout.email_service_chooser_activity);
        findViewById(R.id.auth_action_back).setOnClickListener(backClickListener);

        setupButtonListeners();
    }

    /**
     * Outlook and Hotmail share startOutlookLogin; Yahoo, AOL and "other" go through hasAccount
     * with their service string; the create-account button starts registration with myCom set to
     * false.
     */
    private void setupButtonListeners() {
        findViewById(R.id.button_my_com).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectActionDialog();
            }
        });
        findViewById(R.id.button_login_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleLogin();
            }
        });
        findViewById(R.id.button_login_yahoo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasAccount("LOGIN_TO_YAHOO_DOMAIN");
            }
        });
        findViewById(R.id.button_login_outlook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOutlookLogin();
            }
        });
        findViewById(R.id.button_login_hotmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOutlookLogin();
            }
        });
        findViewById(R.id.button_login_aol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasAccount("LOGIN_TO_AOL_DOMAIN");
            }
        });
        findViewById(R.id.button_login_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasAccount("LOGIN_TO_OTHER_DOMAIN");
            }
        });
        findViewById(R.id.go_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistration(false);
            }
        });
    }

    private void showSelectActionDialog() {
        // showAllowingStateLoss avoids an exception if the activity state was already saved.
        ActionListDialog dialog = ActionListDialog.newInstance(R.string.select_prefered_action, SelectActions.values());
        dialog.setTargetFragment(loginFragment, REQUEST_SELECT_ACTION);
        dialog.showAllowingStateLoss(getSupportFragmentManager(), TAG_ACTIONS_DIALOG);
    }

    @Override
    public void startMyComLogin() {
        // Opens the SMS login action with service type LOGIN_TO_MYCOM_DOMAIN; a successful result
        // comes back as REQUEST_LOGIN and closes this screen.
        Intent intent = createMyComLoginIntent(this);
        intent.putExtra("accountAuthenticatorResponse", getAuthenticatorResponse());
        intent.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_MYCOM_DOMAIN");
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * True when AccountManager lists at least one "com.google" account; a null array counts as
     * none.
     */
    boolean hasGoogleAccount() {
        final AccountManager accountManager = AccountManager.get(this);
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts != null && accounts.length > 0;
    }

    private boolean isGoogleAccountSupported() {
        // Requires API level 12 or higher as well as a device account; otherwise startGoogleLogin
        // uses the in-app OAuth login.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && hasGoogleAccount();
    }

    private void startGoogleLogin() {
        if (isGoogleAccountSupported()) {
            // With a usable device account, the account picker opens; its RESULT_OK comes back as
            // REQUEST_GOOGLE_ACCOUNT.
            final Intent intent = createGoogleAccountIntent(this);
            startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT);
        } else {
            // Expects a LoginFragment under the tag LOGIN_FRAGMENT; null login and password let
            // the OAuth flow collect the credentials.
            LoginFragment lf = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
            lf.login(null, null, Authenticator.Type.OAUTH);
        }
    }

    private void startOutlookLogin() {
        // Same fragment lookup as the Google fallback, but with the OUTLOOK_OAUTH type.
        LoginFragment lf = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        lf.login(null, null, Authenticator.Type.OUTLOOK_OAUTH);
    }

    /**
     * The my.com sign-up (the my.com dialog's SIGN_UP, or a REGISTER_NEW_MYCOM_ACCOUNT request).
     */
    @Override
    public void onClosed() {
        startRegistration(true);
    }

    /**
     * myCom is true for the sign-up flag and the dialog's sign-up, and false for the
     * create-account button. With no connection, only a short toast appears and no activity
     * starts.
     */
    private void startRegistration(boolean myCom) {
        if (Util.hasInternetConnection(this)) {
            final Intent intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra("accountAuthenticatorResponse", getAuthenticatorResponse());
            intent.putExtra("REGISTER_NEW_MYCOM_ACCOUNT", myCom);
            startActivityForResult(intent, REQUEST_REGISTRATION);
        } else {
            final Toast toast = Toast.makeText(this, R.string.registration_no_internet_sign_up, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Starts the login screen for the given service type and forwards the authenticator response;
     * success returns as REQUEST_LOGIN.
     */
    private void hasAccount(String emailServiceType) {
        final Intent intent = createLoginIntent(emailServiceType, getPackageName());
        intent.putExtra("accountAuthenticatorResponse", getAuthenticatorResponse());
        intent.putExtra("EMAIL_SERVICE_TYPE", emailServiceType);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    private void startAddAccountLogin(String emailServiceType, String login) {
        final Intent intent = createLoginIntent(emailServiceType, getPackageName());
        intent.putExtra("accountAuthenticatorResponse", getAuthenticatorResponse());
        intent.putExtra("EMAIL_SERVICE_TYPE", emailServiceType);
        // Works like hasAccount, but also passes the login to add, so the login screen receives
        // it.
        intent.putExtra("add_account_login", login);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * Builds the login intent for the given email service type
     *
     * @param packageName package the intent is addressed to, unless the service is my.com
     * @return new login intent
     */
    private Intent createLoginIntent(final String serviceType, final String packageName) {
        Intent intent = new Intent();
        // For LOGIN_TO_MYCOM_DOMAIN, the empty intent is replaced by the SMS login intent and
        // packageName is not used; every other type, including null, gets the generic LOGIN action
        // in the given package.
        if (serviceType != null && serviceType.equals("LOGIN_TO_MYCOM_DOMAIN")) {
            intent = createMyComLoginIntent(this);
        } else {
            intent.setAction("ru.pelraro.auth.LOGIN");
            intent.setPackage(packageName);
        }
        return intent;
    }

    private Intent createGoogleAccountIntent(final Context context) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PICK_GOOGLE_ACCOUNT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("accountAuthenticatorResponse", getAuthenticatorResponse());
        // Copies the incoming account type and login extras so the picker sees the same request
        // this activity got.
        intent.putExtra("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        intent.putExtra("add_account_login", getIntent().getStringExtra("add_account_login"));
        return intent;
    }

    private Intent createMyComLoginIntent(final Context context) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOGIN_SMS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("accountAuthenticatorResponse", getAuthenticatorResponse());
        // Carries the authenticator response and the incoming account type; the caller adds the
        // service type.
        intent.putExtra("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        return intent;
    }

    @Override
    public void authenticateWithBundle(String email, String password, Bundle extras) {
        super.authenticateWithBundle(email, password, extras);
    }

    @Override
    public void rememberEmailDomain(String error) {
        // Handled as a network failure: the dialog closes, the error is logged, and the server's
        // message is shown, or the generic network_error text when it is null.
        dismissProgressDialog();

        Flurry.logServerNetworkError();

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthPending() {
    }

    @Override
    public void onAuthStarted() {
        showProgressDialog();
    }

    @Override
    public void onFieldsInvalid(int errorCode, String error, List<MailServerParametersRequest.ENUM_INVALID_FIELD> fields) {
    }

    @Override
    public void onLoginCancelled() {

    }

    @Override
    public void onAuthFailed() {
        // Closes the progress dialog before the toast so the error is not hidden behind it.
        dismissProgressDialog();
        Toast.makeText(this, R.string.mapp_err_auth, Toast.LENGTH_LONG).show();

        Flurry.logInvalidCredentialsError();
    }

    @Override
    public void onAuthDone() {
        dismissProgressDialog();
    }

    @Override
    public void onLoadingChanged(boolean show) {
    }

    private void showProgressDialog() {
        // A new dialog on every call; the cancel listener is empty, so cancelling only closes the
        // dialog and does not stop the login.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.getMessageView().setText(R.string.progress_auth);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The null check covers callbacks that arrive before any onAuthStarted; the field is kept
        // after dismissal, and isShowing makes repeated calls harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes leave the chooser open, so the user can try
        // another service.
        if ((requestCode == REQUEST_GOOGLE_ACCOUNT || requestCode == REQUEST_LOGIN || requestCode == REQUEST_REGISTRATION) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Ensures no progress dialog is still showing once the activity is no longer visible.
        dismissProgressDialog();
        super.onStop();
    }

    /**
     * Closes the chooser without setting a result.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Items in the action dialog; the label and tag are read from string resources each time,
     * using the given context.
     */
    public static enum SelectActions implements ActionListDialog.ActionItem {
        SIGN_UP(R.string.sign_up, R.string.tag_sign_up),
        SIGN_IN(R.string.sign_in, R.string.tag_attach_image_or_video);

        int titleRes;
        int tagRes;

        private SelectActions(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTagValue(Context context) {
            return context.getResources().getString(tagRes);
        }
    }

    @Override
    public void onRegisterClick() {
        onClosed();
    }
}
