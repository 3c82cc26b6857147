package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.QueryProvider;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.ui.AccountData;

/** Job 27: after sign-up the share screen invites the phone's contacts by e-mail and by SMS through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegShareJobTest extends StandInTest {

    private Activity share;

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    /** Signing up a phone mailbox (ConfirmationMyComActivity) ends on the share screen, which invites from the new mailbox. */
    @Test
    public void afterSignUpInvitesContactsByMailAndBySms() throws Exception {
        AccountData data = new AccountData("Dan", "Brown", new GregorianCalendar(1990, 2, 4), 1, "dan.brown", "my.com", null);
        Activity confirm = Robolectric.buildActivity(ConfirmationMyComActivity.class, new Intent().putExtra("data", data)).setup().get();
        ((TextView) confirm.findViewById(R.id.phone_number)).setText("79161234567");
        confirm.findViewById(R.id.reg_confirm_button).performClick();
        StandInServer.await(() -> confirm.findViewById(R.id.reg_code).getVisibility() == View.VISIBLE);
        ((TextView) confirm.findViewById(R.id.code)).setText(server.code("79161234567"));
        confirm.findViewById(R.id.reg_confirm_button).performClick();
        StandInServer.await(() -> shadowOf(confirm).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(confirm).getNextStartedActivityForResult().intent;
        share = Robolectric.buildActivity(RegShareActivity.class, next).setup().get();
        // Robolectric's AccountManager never asks the app's Authenticator: get the session token as it would.
        new Authenticator(app).getAuthToken(null, new Account("dan.brown@my.com", "com.my.mail"), "ru.pelraro.mpop.token", new Bundle());

        Activity chooser = chooser(R.id.share_mail_btn);
        chooser.findViewById(R.id.send_btn).performClick();
        StandInServer.await(chooser::isFinishing);
        assertTrue(chooser.isFinishing());
        assertEquals(List.of("Dan invites you", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));

        chooser = chooser(R.id.share_sms_btn);
        chooser.findViewById(R.id.send_btn).performClick();
        StandInServer.await(chooser::isFinishing);
        assertEquals("share_my_address from dan.brown@my.com", server.code("+7 916 123-45-67"));
        shadowOf(confirm).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    @Test
    public void nothingChosenSendsNothing() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        share = Robolectric.buildActivity(RegShareActivity.class).setup().get();
        Activity chooser = chooser(R.id.share_sms_btn);
        ((ListView) chooser.findViewById(R.id.contacts_list)).getChildAt(0).performClick();
        chooser.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.reg_share_chooser_empty_error), ShadowToast.getTextOfLatestToast());
        assertNull(server.code("+7 916 123-45-67"));
    }

    /** Taps the share screen's button and opens the chooser it starts, with the phone's contacts loaded. */
    private Activity chooser(int button) throws Exception {
        share.findViewById(button).performClick();
        Activity chooser = Robolectric.buildActivity(RegShareEmailActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        ListView list = chooser.findViewById(R.id.contacts_list);
        StandInServer.await(() -> list.getAdapter().getCount() > 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return chooser;
    }

    /** The phone's contacts (Robolectric has no contacts provider): one e-mail address and one phone number. */
    public static class Contacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(uri.getPath().contains("emails") ? new Object[] {1, "Bob Jones", "bob@pelraro.ru"}
                    : new Object[] {2, "Dan Brown", "+7 916 123-45-67"});
            return c;
        }
    }
}
