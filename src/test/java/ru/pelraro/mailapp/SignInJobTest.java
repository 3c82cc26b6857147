/*
 * Signs in through the screen chain under Robolectric: splash screen, service chooser, login form
 * and back. submit presses the chooser's other-mail button, fills the form, and waits until the
 * form either closes or shows its error, leaving the caller to check which. Results are handed
 * back by hand with receiveResult, from form to chooser to splash.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import mailserver.MailServer;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.ui.SlideStackActivity;

/** Job 1: sign in from the start screen through the service chooser and the login form. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends StandInTest {

    @Test
    public void aSeededAccountSignsInAndOpensTheMailbox() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Lets the splash screen's posted start of the chooser run before the intent is read.
        ShadowLooper.idleMainLooper();
        Intent chooserIntent = shadowOf(splash).getNextStartedActivity();
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class,
                new Intent(chooserIntent)).setup().get();
        BaseAuthActivity form = submit(chooser, "alice@pelraro.ru", "alice-pass");
        assertTrue(form.isFinishing());

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.my.mail");
        assertEquals(1, accounts.length);
        assertEquals("alice@pelraro.ru", accounts[0].name);
        AccountManager am = AccountManager.get(app);
        // Sign-in stores tokens under two types: the main one holds a colon, and the security one
        // includes sentmsg.
        assertTrue(am.peekAuthToken(accounts[0], "ru.pelraro").contains(":"));
        assertTrue(am.peekAuthToken(accounts[0], "security_tokens_extra").contains("sentmsg"));

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // submit only peeked at the chooser's started intent, so it is still queued here and can
        // be answered with RESULT_OK.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        // The chooser's own result code is passed on to splash, which then opens the mailbox
        // screen.
        shadowOf(splash).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), null);
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheErrorAndAddsNoAccount() throws Exception {
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class).setup().get();
        // The same chooser serves both attempts; a wrong password and an empty one must give the
        // same error.
        for (String password : new String[] {"wrong-pass", ""}) {
            BaseAuthActivity form = submit(chooser, "alice@pelraro.ru", password);
            TextView error = (TextView) form.findViewById(R.id.login_error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(app.getString(R.string.mapp_err_auth), error.getText().toString());
            assertFalse(form.isFinishing());
        }
        // Neither attempt may leave an account behind.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
    }

    /** The auth server refuses a Google token it does not know with an empty answer: the form shows an error. */
    @Test
    public void anUnknownGoogleTokenShowsTheError() throws Exception {
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        ((LoginFragment) form.getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT"))
                .login("carol@gmail.com", "unknown-token", Authenticator.Type.OAUTH);
        TextView error = (TextView) form.findViewById(R.id.login_error);
        // The refusal arrives later, so the error view is polled for.
        StandInServer.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /** Picks "other mail" in the chooser, fills the login form it opens and signs in. */
    static BaseAuthActivity submit(EmailServiceChooserActivity chooser, String login, String password) throws Exception {
        chooser.findViewById(R.id.button_login_other).performClick();
        // peek leaves the intent queued, which the first test relies on when it answers the
        // chooser.
        Intent intent = shadowOf(chooser).peekNextStartedActivity();
        // Resolved through the package manager, so the check holds whether the intent names the
        // form's class or only an action.
        assertEquals(BaseAuthActivity.class.getName(),
                chooser.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, new Intent(intent)).setup().get();
        ((EditText) form.findViewById(R.id.login)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.sign_in_button).performClick();
        View error = form.findViewById(R.id.login_error);
        // Returns either way: the form is finishing on success or shows login_error on failure.
        StandInServer.await(() -> form.isFinishing() || error.getVisibility() == View.VISIBLE);
        return form;
    }
}
