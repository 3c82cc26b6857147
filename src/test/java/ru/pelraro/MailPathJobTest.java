/*
 * Drives the app through one user journey under Robolectric against the server StandInTest starts:
 * splash, service chooser, login form, inbox, message view and reply composer. Each activity is
 * built from the intent the one before it started, and activity results are handed back with
 * receiveResult. StandInServer.await pumps the main looper until background work shows its result.
 * The test ends by reading the recipient's inbox on the server.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.mailapp.BaseAuthActivity;
import ru.pelraro.mailapp.EmailServiceChooserActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FilledMailActivity;

/** Sign in, list the inbox, open a message and answer it, each screen started as the one before starts it. */
@RunWith(RobolectricTestRunner.class)
public class MailPathJobTest extends StandInTest {

    @Test
    public void signsInListsTheInboxReadsAMessageAndAnswersIt() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent toChooser = shadowOf(splash).getNextStartedActivity();
        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class, new Intent(toChooser)).setup().get();
        chooser.findViewById(R.id.button_login_other).performClick();
        Intent toForm = shadowOf(chooser).getNextStartedActivity();
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, new Intent(toForm)).setup().get();
        ((EditText) form.findViewById(R.id.login)).setText("alice@pelraro.ru");
        ((EditText) form.findViewById(R.id.password)).setText("alice-pass");
        form.findViewById(R.id.sign_in_button).performClick();
        // Sign-in runs in the background and the form finishing marks its end; tokens then caches
        // the account's tokens for the requests that follow.
        StandInServer.await(form::isFinishing);
        StandInServer.tokens(app, "alice@pelraro.ru");
        // Results are passed back innermost first, form to chooser and then chooser to splash,
        // after which splash starts the inbox screen read on the next lines.
        shadowOf(chooser).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        shadowOf(splash).receiveResult(toChooser, shadowOf(chooser).getResultCode(), null);

        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ListView list = ((PullToRefreshListView) box.findViewById(R.id.mail_list)).getRefreshableView();
        // Waits until the row at position 2 is loaded; that position holds the message under test
        // in the seeded inbox.
        StandInServer.await(() -> list.getCount() > 2 && list.getItemAtPosition(2) != null);
        assertEquals("Lunch on Friday", ((MailMessage) list.getItemAtPosition(2)).getSubject());
        // Position and id are both 2, matching the row checked above.
        list.performItemClick(null, 2, 2);

        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
        TextView subject = read.findViewById(R.id.mailbox_mailmessage_content_theme);
        // Opening the message marks it read on the server, so waiting for that means the view's
        // request has finished before the subject is checked.
        StandInServer.await(() -> !server.unread("alice@pelraro.ru", "Lunch on Friday"));
        assertEquals("Lunch on Friday", subject.getText().toString());
        // The reply button is looked up with a drawable id used as its view id.
        read.findViewById(R.drawable.ic_bottom_bar_reply).performClick();
        ShadowLooper.idleMainLooper();
        // The reply action shows a dialog fragment tagged Forward/Reply; the first row of its list
        // is chosen.
        Dialog actions = ((DialogFragment) read.getSupportFragmentManager().findFragmentByTag("Forward/Reply")).getDialog();
        ((ListView) ((ViewGroup) actions.findViewById(android.R.id.custom)).getChildAt(0)).performItemClick(null, 0, 0);

        FilledMailActivity compose = Robolectric.buildActivity(FilledMailActivity.class, shadowOf(read).getNextStartedActivity()).setup().get();
        // The composer fills the subject asynchronously; waiting for a non-empty subject means the
        // reply is prefilled before it is sent.
        StandInServer.await(() -> ((TextView) compose.findViewById(R.id.subject)).length() > 0);
        compose.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(compose::isFinishing);
        assertTrue(compose.isFinishing());
        // The recipient's inbox must list the new reply before the seeded message, in the order
        // the server returns.
        assertEquals(List.of("Re: Lunch on Friday", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
    }
}
