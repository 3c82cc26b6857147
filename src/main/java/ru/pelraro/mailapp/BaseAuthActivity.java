/*
 * Signs a mail account in, records it in Android's AccountManager and hands it to the app. The
 * activity hosts a login fragment, and its container depends on whether the subclass is itself a
 * login listener. authenticateWithBundle runs a login command group in the background. When that
 * finishes it calls saveAccount, which stores or refreshes the system account, requests a sync,
 * sets the account in the shared data manager, registers push and then calls finishAuth. If the
 * activity was started by the account authenticator framework, the response taken from the intent
 * is kept until finish() reports either the built result or a cancel.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountTokensSaver;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.SessionTokensParser;
import ru.pelraro.mailbox.cmd.server.LoginCommandGroup;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.ui.AnalyticActivity;
import ru.pelraro.util.gcm.GcmUtil;
import ru.pelraro.util.gcm.SendSettingsIntents;

@Log.LogConfig(level = Log.Level.D, tag = "BaseAuthActivity")
public class BaseAuthActivity extends AnalyticActivity {

    private static final Log logger = Log.forClass(BaseAuthActivity.class);

    /**
     * Tag under which the login fragment is added in onCreate and looked up again in
     * startLoginWithType.
     */
    protected static final String loginFragmentTag = "LOGIN_FRAGMENT";
    /**
     * Login suffixes checked by rememberEmailDomain, which stores a true preference keyed by the
     * first suffix that matches.
     */
    public static final String[] emailDomains = {"@staff.example", "@mail.ua"};
    private CommonDataManager dataManager;
    /**
     * Null unless the intent carried an authenticator response. finish() reports to it and then
     * clears it, so the caller gets exactly one answer.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Stored as account user data only when a new system account is added and this is non-null.
     * Subclasses must set it before saveAccount runs.
     */
    private String emailServiceType;
    /**
     * Stays null until saveAccount builds it. While it is null, finish() reports a cancel instead
     * of a result.
     */
    private Bundle authResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the tagged fragment and adding it again would duplicate it.
        if (savedInstanceState == null) {
            Bundle extras = new Bundle();
            extras.putString("extenid", AppsFlyerLib.b(this));
            Fragment loginFragment = LoginFragment.newInstance("com.my.mail", extras);
            // Container id 0 adds the fragment without a view when the activity is a
            // LoginListener. Otherwise the fragment fills the content root.
            getSupportFragmentManager().beginTransaction().add(this instanceof LoginFragment.LoginListener ? 0 : android.R.id.content, loginFragment, loginFragmentTag).commit();
            // Runs the add at once so findFragmentByTag in startLoginWithType can find the
            // fragment right away.
            getSupportFragmentManager().executePendingTransactions();
        }

        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if(accountAuthenticatorResponse != null) {
            // Tells the AccountManager caller that the request is still in progress while the user
            // interacts with this screen.
            accountAuthenticatorResponse.onRequestContinued();
        }

        dataManager = ((MailApplication)getApplicationContext()).getDataManager();
    }

    /**
     * accountType must be the name of an Authenticator.Type constant, or valueOf throws. The login
     * comes from the "add_account_login" extra and may be null, and the password is passed as
     * null.
     */
    protected void startLoginWithType(String accountType) {
        String login = getIntent().getStringExtra("add_account_login");
        LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(loginFragmentTag);
        loginFragment.login(login, null, Authenticator.Type.valueOf(accountType));
    }

    protected boolean isOAuthType(String accountType) {
        // Compares against the two OAuth constants' string forms. A null accountType gives false.
        return Authenticator.Type.OAUTH.toString().equals(accountType) || Authenticator.Type.OUTLOOK_OAUTH.toString().equals(accountType);
    }

    protected void loginWithIntentAccountType() {
        String accountType = getIntent().getStringExtra("mailru_accountType");
        // Only the two OAuth types start login automatically. For any other value, including a
        // missing extra, nothing happens here.
        if (isOAuthType(accountType)) {
            startLoginWithType(accountType);
        }
    }

    /**
     * An existing account with the same name keeps its user data, but its password and token are
     * replaced, the unauthorized flag is removed and session tokens are parsed again. A new
     * account gets its metadata, token and sync settings only if addAccountExplicitly succeeds.
     * Whichever branch runs, the sync request and the final steps still follow. buildAuthResult
     * must run before finishAuth, because finish() reads authResult.
     */
    protected void saveAccount(MailboxProfile mailboxProfile, String authCooke, String formServerResponse, String firstName, String lastName) {
        AccountManager am = AccountManager.get(this);
        Account account = new Account(mailboxProfile.getLogin(), "com.my.mail");
        if(hasAccount(mailboxProfile.getLogin())){
            am.setPassword(account, mailboxProfile.getPassword());
            // Setting user data to null removes the key, which clears any earlier unauthorized
            // mark.
            am.setUserData(account, Authenticator.KEY_UNAUTHORIZED, null);
            am.setAuthToken(account, "ru.pelraro", authCooke);
            SessionTokensParser sessionTokensParser = new SessionTokensParser(new AccountTokensSaver(am, account));
            sessionTokensParser.parseForm(formServerResponse);
        } else {
            // Returns false when the account cannot be added, for example if it already exists. In
            // that case no user data, token or sync settings are written in this branch.
            if(am.addAccountExplicitly(account, mailboxProfile.getPassword(), null)) {
                am.setUserData(account, "order_number", String.valueOf(mailboxProfile.getOrderNumber()));
                am.setUserData(account, "type", mailboxProfile.getType().toString());
                am.setUserData(account, "account_key_first_name", firstName);
                am.setUserData(account, "account_key_last_name", lastName);
                if (emailServiceType != null) {
                    am.setUserData(account, "email_service_type", emailServiceType);
                }
                am.setAuthToken(account, "ru.pelraro", authCooke);

                SessionTokensParser sessionTokensParser = new SessionTokensParser(new AccountTokensSaver(am, account));
                sessionTokensParser.parseForm(formServerResponse);

                // Marks the account syncable (1) and enables automatic sync for both the contacts
                // authority and the mailbox content authority.
                ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
                ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);

                ContentResolver.setIsSyncable(account, "com.my.mailbox.content", 1);
                ContentResolver.setSyncAutomatically(account, "com.my.mailbox.content", true);
            }
        }

        Bundle settingsBundle = new Bundle();

        // MANUAL plus EXPEDITED asks the sync framework to run the mailbox sync now rather than
        // wait for its schedule.
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                account,
                "com.my.mailbox.content",
                settingsBundle);

        applyAccount(mailboxProfile);
        buildAuthResult(mailboxProfile);
        registerPushForProfile(mailboxProfile);
        finishAuth();
    }

    /**
     * Hook that runs last in saveAccount. Subclasses override it to show more screens instead of
     * closing at once.
     */
    protected void finishAuth() {
        finish();
    }

    /**
     * Result bundle in the form AccountManager expects from an authenticator: the account name and
     * the account type.
     */
    private void buildAuthResult(MailboxProfile mailboxProfile) {
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, mailboxProfile.getLogin());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.my.mail");
        setAuthResult(result);
    }

    private void registerPushForProfile(MailboxProfile mailboxProfile) {
        // When the device is not yet registered for push, this only starts registration and the
        // account itself is not sent here.
        if(GcmUtil.isRegistered(getApplicationContext()))
            SendSettingsIntents.registerAccount(this, mailboxProfile);
        else
            GcmUtil.ensureRegistered(getApplicationContext());
    }

    private void setAuthResult(Bundle result) {
        authResult = result;
    }

    private void applyAccount(MailboxProfile mailboxProfile) {
        dataManager.setAccount(mailboxProfile);
        rememberEmailDomain(mailboxProfile.getLogin());
        // Marks the activity result OK for whoever started it, before finishAuth closes it.
        setResult(RESULT_OK);
    }

    private void rememberEmailDomain(String login) {
        for (String domain : emailDomains) {
            if (login.endsWith(domain)) {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean(domain, true)
                        .commit();
                return;
            }
        }
    }

    /**
     * Exact, case-sensitive name match among the app's accounts.
     */
    private boolean hasAccount(String login) {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.my.mail");
        for(Account account : accounts){
            if(account.name.equals(login)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {
        // Answers the authenticator caller once, with the result if saveAccount built one or with
        // ERROR_CODE_CANCELED otherwise.
        if(accountAuthenticatorResponse != null) {
            if (authResult != null) {
                accountAuthenticatorResponse.onResult(authResult);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * extras must contain the account name, the password and "mailru_accountType" holding an
     * Authenticator.Type name. Saving happens only in the completion callback, after the login
     * commands have run.
     */
    public void authenticateWithBundle(final String authCookie, final String formServerResponse, final Bundle extras) {
        MailboxProfile mailboxProfile = new MailboxProfile(
                extras.getString(AccountManager.KEY_ACCOUNT_NAME),
                extras.getString(AccountManager.KEY_PASSWORD));
        mailboxProfile.setType(Authenticator.Type.valueOf(extras.getString("mailru_accountType")));

        final MailboxProfile profile = mailboxProfile;
        new AsyncTaskCommand(new LoginCommandGroup(this, mailboxProfile, MailContentProvider.getSessionDao(this), MailContentProvider.getAccountDao(this))) {
            @Override
            protected void onAsyncCommandCompleted() {
                String firstName = extras.getString("account_key_first_name");
                String lastName = extras.getString("account_key_last_name");
                saveAccount(profile, authCookie, formServerResponse, firstName, lastName);
                // Resumes request processing and then refreshes user data, both after the account
                // is stored.
                RequestArbitor.getInstance().setSuspended(false);
                dataManager.refreshUserDataWithoutAuth();
            }
        }.execute();
    }

    protected void setEmailServiceType(String emailServiceType) {
        this.emailServiceType = emailServiceType;
    }

    protected AccountAuthenticatorResponse getAuthenticatorResponse() {
        return accountAuthenticatorResponse;
    }

    protected CommonDataManager getCommonDataManager() {
        return dataManager;
    }

    /**
     * Shows the default auth error toast and returns true when the login is marked deleted, so the
     * caller can stop there.
     */
    protected boolean showIfAccountDeleted(final String login) {
        if (MailboxProfile.isAccountDeleted(AccountManager.get(this), login)) {
            Toast.makeText(this, R.string.mapp_err_auth_default, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

}
