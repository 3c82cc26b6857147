/*
 * Robolectric tests that drive the app's account screens against StandInServer. They add a second
 * account from the accounts list and switch back, sign in through outside-service pages that
 * redirect back with a result, and sign in with a code sent by text message. They also refresh a
 * refused token, re-enter a changed password, and run a held retry after signing in again. Each
 * step builds the next activity from the intent that the previous one started, read from its
 * shadow, so the order of the getNextStartedActivity calls matters. StandInServer.await polls for
 * results that arrive asynchronously before anything is asserted.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.my.mail.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.SystemAccountManager;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.RefreshTokenRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.SlideStackActivity;

/** Job 2 (and the sign-in kinds of job 1): accounts added from the accounts page, switched between, signed in otherwise. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class AccountsJobTest extends StandInTest {

    /** Binds the authenticator before a background request asks for it, as the system has it bound already. */
    @Before
    public void bindAuthenticator() throws Exception {
        SystemAccountManager.bind();
    }

    @Test
    public void aSecondAccountAddedFromTheAccountsPageAndEachShowsItsOwnMail() throws Exception {
        // Signs the first account in directly, so the mailbox opens on its three messages.
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        SlideStackActivity mailbox = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        StandInServer.await(() -> subjects(mailbox).size() == 3);
        ListView accounts = mailbox.findViewById(R.id.account_list);
        // The list's last row starts adding an account; the chooser it starts is read from the
        // shadow next.
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();

        Intent chooser = shadowOf(mailbox).getNextStartedActivity();
        // submit fills the chooser's form with the second account's login and password and sends
        // it.
        SignInJobTest.submit(Robolectric.buildActivity(EmailServiceChooserActivity.class, chooser).setup().get(), "bob@pelraro.ru", "bob-pass");
        // Once the new account is signed in, the mailbox switches to it and shows only its one
        // message.
        StandInServer.await(() -> subjects(mailbox).equals(List.of("Welcome")));
        assertEquals(List.of("Welcome"), subjects(mailbox));

        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            if ("alice@pelraro.ru".equals(((VirtualAccount<?>) accounts.getItemAtPosition(i)).getLogin())) {
                // Clicks the first account's row by position; a null view is enough to fire the
                // list's item listener.
                accounts.performItemClick(null, i, i);
                break;
            }
        }
        // Waiting for three subjects first keeps the assertion from running while the list still
        // shows the second account's mail.
        StandInServer.await(() -> subjects(mailbox).size() == 3);
        assertEquals(List.of("Concert tickets", "Quarterly report", "Lunch on Friday"), subjects(mailbox));
    }

    @Test
    public void googleAndOutlookAccountsSignInThroughTheOutsideServicesPage() throws Exception {
        // Seeds two accounts with no mail password and, for each, an outside entry holding the
        // password its service page accepts.
        server.seed("account | dave@gmail.com | | Dave | Brown", "outside | dave@gmail.com | dave-pass | Dave | Brown",
                "account | erin@outlook.com | | Erin | Gray", "outside | erin@outlook.com | erin-pass | Erin | Gray");
        // A device account of this type gives the picker one row, selected at position 0 below.
        shadowOf(AccountManager.get(app)).addAccount(new Account("dave@gmail.com", "com.google"));
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class).setup().get();

        chooser.findViewById(R.id.button_login_google).performClick();
        GoogleAccountPickerActivity picker = Robolectric.buildActivity(GoogleAccountPickerActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        ((ListView) picker.findViewById(R.id.google_accounts_list)).performItemClick(null, 0, 0);
        // The picker, not the chooser, started the first service page, so its shadow supplies that
        // page.
        String google = signInOnThePage(picker, "dave@gmail.com", "dave-pass");
        chooser.findViewById(R.id.button_login_outlook).performClick();
        String outlook = signInOnThePage(chooser, "erin@outlook.com", "erin-pass");

        AccountManager am = AccountManager.get(app);
        Account dave = new Account("dave@gmail.com", "com.my.mail");
        Account erin = new Account("erin@outlook.com", "com.my.mail");
        // For each account the token returned by the page is stored as the account password, and
        // the type user data names the kind of sign-in.
        assertEquals(List.of(google, "OAUTH", outlook, "OUTLOOK_OAUTH"),
                List.of(am.getPassword(dave), am.getUserData(dave, "type"), am.getPassword(erin), am.getUserData(erin, "type")));
        // A session token was also stored under this type; the check only requires a colon in it.
        assertTrue(am.peekAuthToken(erin, "ru.pelraro").contains(":"));
    }

    /** Opens the screen the app's intent resolves to; plays the browser on its page (the user signs in), which redirects back. */
    private String signInOnThePage(BaseAuthActivity activity, String login, String password) throws Exception {
        // The page must be the next activity started for a result; any other start in between
        // would be picked up instead.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // The class is resolved through the package manager, so the intent does not need to name
        // the activity explicitly.
        Activity oauth = Robolectric.buildActivity(Class.forName(app.getPackageManager().resolveActivity(page.intent, 0)
                .activityInfo.name).asSubclass(Activity.class), new Intent(page.intent)).setup().get();
        WebView web = (WebView) shadowOf(oauth).getContentView();
        // Adds the credentials to the URL the WebView last loaded and calls the server directly,
        // doing what the browser's sign-in form would do.
        HttpURLConnection auth = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&login=" + login
                + "&password=" + password).openConnection();
        // With redirects off, the Location header that points back into the app can be read and
        // handed to the WebView client.
        auth.setInstanceFollowRedirects(false);
        // The client must return true, that is, take over the redirect URL instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, auth.getHeaderField("Location")));
        StandInServer.await(oauth::isFinishing);
        // Passes the page's result back as onActivityResult would, and the starting activity
        // finishes on it.
        shadowOf(activity).receiveResult(page.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        StandInServer.await(activity::isFinishing);
        // The password extra is what the test expects to find stored as the account's password.
        return shadowOf(oauth).getResultIntent().getStringExtra(AccountManager.KEY_PASSWORD);
    }

    @Test
    public void aMyComAccountSignsInWithTheCodeSentByTextMessage() throws Exception {
        server.seed("account | frank@my.com | frank-pass | Frank | Hill");
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class).setup().get();
        chooser.findViewById(R.id.button_my_com).performClick();
        // The button's action-list dialog appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        DialogFragment actions = (DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag(EmailServiceChooserActivity.TAG_ACTIONS_DIALOG);
        // Instead of tapping a row, the sign-in action is delivered straight to the dialog's
        // target fragment, as a row click would deliver it.
        actions.getTargetFragment().onActivityResult(actions.getTargetRequestCode(), Activity.RESULT_OK, new Intent()
                .putExtra(ActionListDialog.EXTRA_ITEM_CLICK_ACTION, EmailServiceChooserActivity.SelectActions.SIGN_IN));
        Intent sms = shadowOf(chooser).getNextStartedActivity();
        assertEquals(EmailServiceChooserActivity.ACTION_LOGIN_SMS, sms.getAction());

        // The service texts a sign-in code to an existing mailbox's phone (no screen of the app asks for it).
        String code = StandInServer.textCode(server, "frank@my.com", "5550100");
        // The form is built from the text-message intent, and the code just obtained is typed as
        // the password.
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, sms).setup().get();
        ((EditText) form.findViewById(R.id.login)).setText("frank@my.com");
        ((EditText) form.findViewById(R.id.password)).setText(code);
        form.findViewById(R.id.sign_in_button).performClick();
        StandInServer.await(form::isFinishing);
        // An account signed in with a code is stored with type SMS.
        assertEquals("SMS", AccountManager.get(app).getUserData(new Account("frank@my.com", "com.my.mail"), "type"));
    }

    @Test
    public void aTokenTheServerRefusesIsDroppedAndTheSavedPasswordSignsInAgain() throws Exception {
        Account alice = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        AccountManager am = AccountManager.get(app);
        // Stores a stale session token, then invalidates the mpop token, so the refresh has to
        // sign in again from the saved password.
        am.setAuthToken(alice, "ru.pelraro", "stale:session");
        am.invalidateAuthToken("com.my.mail", am.peekAuthToken(alice, "ru.pelraro.mpop.token"));
        MailboxProfile profile = new MailboxProfile("alice@pelraro.ru", null);
        profile.setType(Authenticator.Type.DEFAULT);
        RefreshTokenRequest refresh = new RefreshTokenRequest("ru.pelraro.mpop.token", app, profile);
        // The status is read right after execute, so the request has finished by then.
        refresh.execute();

        assertEquals(ServerRequest.Status.OK, refresh.getStatus());
        // The stale session was replaced with a new one, and the mpop token was stored again.
        assertNotEquals("stale:session", am.peekAuthToken(alice, "ru.pelraro"));
        assertTrue(am.peekAuthToken(alice, "ru.pelraro").contains(":"));
        assertNotNull(am.peekAuthToken(alice, "ru.pelraro.mpop.token"));
    }

    @Test
    public void aSessionEndedWithItsPasswordAsksForTheNewPasswordAndTheMailShowsAfter() throws Exception {
        Account alice = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        // Changes the password on the server only, so the stored password fails the next time the
        // mailbox asks.
        server.password("alice@pelraro.ru", "new-pass");
        SlideStackActivity mailbox = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        StandInServer.await(() -> shadowOf(mailbox).peekNextStartedActivity() != null);
        AccountManager am = AccountManager.get(app);
        // After the rejection the stored password has been cleared.
        assertNull(am.getPassword(alice));

        Intent again = shadowOf(mailbox).getNextStartedActivity();
        // The intent that asks for sign-in carries the login, so the new sign-in stays on the same
        // account.
        assertEquals("alice@pelraro.ru", again.getStringExtra(Authenticator.ADD_ACCOUNT_LOGIN));
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class, again).setup().get();
        // Given that intent, the chooser goes straight on to the sign-in form.
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.login)).setText("alice@pelraro.ru");
        ((EditText) form.findViewById(R.id.password)).setText("new-pass");
        form.findViewById(R.id.sign_in_button).performClick();
        StandInServer.await(() -> subjects(mailbox).size() == 3);
        assertEquals(List.of("Concert tickets", "Quarterly report", "Lunch on Friday"), subjects(mailbox));
        // The new password has replaced the cleared one.
        assertEquals("new-pass", am.getPassword(alice));
    }

    /** The retry of a request that met the ended session, held by that request alone, outlives a garbage collection, and a later
     * denial that brings no retry keeps it: signing in again runs it. The mailbox is only created, so that its own lists ask for
     * nothing meanwhile. */
    @Test
    public void theRetryOfADeniedRequestRunsAfterSigningInAgain() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        SlideStackActivity mailbox = Robolectric.buildActivity(SlideStackActivity.class).create().get();
        AtomicBoolean retried = new AtomicBoolean();
        AccessCallBackHolder request = new AccessCallBackHolder(mailbox, new AccessCallBack() {
            @Override
            public void onAccessed() {
                // The test waits on this flag; it is set only when the held retry runs.
                retried.set(true);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                return false;
            }
        });
        System.gc();
        request.onAuthAccessDenied("alice@pelraro.ru");
        new AccessCallBackHolder(mailbox, null).onAuthAccessDenied("alice@pelraro.ru");
        // The denial starts the sign-in screen; the test waits until that start is queued.
        StandInServer.await(() -> shadowOf(mailbox).peekNextStartedActivity() != null);
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class,
                shadowOf(mailbox).getNextStartedActivity()).setup().get();
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.login)).setText("alice@pelraro.ru");
        ((EditText) form.findViewById(R.id.password)).setText("alice-pass");
        form.findViewById(R.id.sign_in_button).performClick();
        StandInServer.await(retried::get);
        assertTrue(retried.get());
    }

    private static List<String> subjects(SlideStackActivity mailbox) {
        // Reads the subjects from the list wrapped inside the pull-to-refresh view.
        return subjectsOf(((PullToRefreshListView) mailbox.findViewById(R.id.mail_list)).getRefreshableView());
    }
}
