/*
 * onCreate opens the next screen at once or waits for the data manager's initialized callback, and
 * openNextScreen picks the mailbox or starts sign-in for a result. signInStarted is kept in the
 * saved state, so a recreated activity waits for onActivityResult instead of starting a second
 * sign-in. The account check is repeated when sign-in returns.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The launcher screen, also reopened after a logout (ACTION_LOGOUT). Once the data manager has
 * read the accounts it opens the mailbox, or, with no account of the app, the sign-in the account
 * authenticator offers; a finished sign-in then opens the mailbox.
 */
@Log.LogConfig(level = Log.Level.D, tag = "SplashScreenActivity")
public class SplashScreenActivity extends Activity {

    private static final Log LOG = Log.forClass(SplashScreenActivity.class);
    private static final int REQUEST_ADD_ACCOUNT = 1;
    private static final String KEY_SIGN_IN_STARTED = "sign_in_started";

    private boolean signInStarted;

    /** Held here because the data manager keeps its listener only weakly. */
    private final Runnable onInitialized = new Runnable() {
        @Override
        public void run() {
            openNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a sign-in already running, the recreated activity does nothing here; the outcome
        // arrives through onActivityResult.
        signInStarted = savedInstanceState != null && savedInstanceState.getBoolean(KEY_SIGN_IN_STARTED);
        if (signInStarted) {
            return;
        }
        final CommonDataManager dataManager = ((MailApplication) getApplication()).getDataManager();
        if (dataManager.isInitialized()) {
            openNextScreen();
        } else {
            // openNextScreen then runs once initialization completes.
            dataManager.setInitializedListener(onInitialized);
        }
    }

    private boolean hasAccount() {
        // An account of this type counts only if MailboxProfile does not mark it deleted; if every
        // such account is marked deleted, sign-in is started.
        for (Account account : AccountManager.get(this).getAccountsByType("com.my.mail")) {
            if (!MailboxProfile.isAccountDeleted(AccountManager.get(this), account.name)) {
                return true;
            }
        }
        return false;
    }

    private void openNextScreen() {
        if (hasAccount()) {
            openMailbox();
        } else {
            // The app's own authenticator answers here as it would for AccountManager.addAccount.
            try {
                // addAccount returns a Bundle whose KEY_INTENT entry is the sign-in screen; any
                // exception while getting or starting it is logged and closes this screen.
                startActivityForResult((Intent) new Authenticator(this).addAccount(null, "com.my.mail", "ru.pelraro", null, null)
                        .getParcelable(AccountManager.KEY_INTENT), REQUEST_ADD_ACCOUNT);
                // Set only after the sign-in activity was started, so it is saved in
                // onSaveInstanceState.
                signInStarted = true;
            } catch (Exception e) {
                LOG.error("sign-in is not available", e);
                finish();
            }
        }
    }

    private void openMailbox() {
        // The splash is finished right after, so it is not left under the mailbox.
        startActivity(new Intent(this, SlideStackActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SIGN_IN_STARTED, signInStarted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_ACCOUNT) {
            // The result code is not consulted; whether an account now exists decides, so a
            // cancelled sign-in with no account closes the screen.
            if (hasAccount()) {
                openMailbox();
            } else {
                finish();
            }
        }
    }
}
