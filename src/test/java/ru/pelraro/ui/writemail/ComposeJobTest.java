package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.SlideStackActivity;

/** Job 9: new mail with a file, reply, forward and drafts go through the app's send chain; bad recipients send nothing. */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobTest extends StandInTest {

    private static final String ALICE = "alice@pelraro.ru";
    private FilledMailActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.signIn(app, ALICE, "alice-pass");
    }

    /** Opens compose as the mailbox's new-mail button does and types into its fields. */
    private Fragment compose(String to, String subject, String body) {
        activity = Robolectric.buildActivity(FilledMailActivity.class, new Intent(app.getString(R.string.action_new_mail))).setup().get();
        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText(to);
        ((TextView) activity.findViewById(R.id.subject)).setText(subject);
        ((TextView) activity.findViewById(R.id.mailbox_create_new_body)).setText(body);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void sendsAMessageWithAFile() throws Exception {
        Fragment form = compose("bob@pelraro.ru", "Plans", "See you at six");
        File file = new File(app.getCacheDir(), "plan.txt");
        Files.writeString(file.toPath(), "6 pm");
        form.onActivityResult(3, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET", new ArrayList<>(List.of(file.getPath()))));
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(app.getString(R.string.mapp_send_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Plans +plan.txt", server.mails(ALICE, "Sent").get(0));
        assertEquals(List.of("Plans +plan.txt", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
    }

    @Test
    public void backThenYesSavesADraft() throws Exception {
        compose("", "Later", "Unfinished");
        activity.findViewById(R.drawable.ic_top_bar_back).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        StandInServer.await(activity::isFinishing);
        assertEquals(app.getString(R.string.mapp_save_drafts_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Later"), server.mails(ALICE, "Drafts"));
    }

    @Test
    public void aMissingOrBadRecipientSendsNothing() throws Exception {
        compose("", "Plans", "See you");
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        assertEquals(app.getString(R.string.mapp_err_no_sender), ShadowToast.getTextOfLatestToast());
        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText("bob");
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        assertEquals(app.getString(R.string.mapp_err_bad_sender, "bob"), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Re: Lunch on Friday"), server.mails(ALICE, "Sent"));
    }

    /** Opens compose on the listed message at the position as the message screen's reply / forward buttons do. */
    private void answer(ListView list, int position, int action) throws Exception {
        NewMailParameters params = new NewMailParameters.Builder().setMessageId(((MailMessage) list.getItemAtPosition(position)).getId()).build();
        activity = Robolectric.buildActivity(FilledMailActivity.class, new Intent(app.getString(action)).putExtra("extra_new_mail_params", params))
                .setup().get();
        StandInServer.await(() -> ((TextView) activity.findViewById(R.id.subject)).length() > 0);
    }

    @Test
    public void repliesToAndForwardsMessagesOfTheList() throws Exception {
        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) box.findViewById(R.id.mail_list)).getRefreshableView();
        StandInServer.await(() -> list.getCount() > 2 && list.getItemAtPosition(2) != null);
        answer(list, 2, R.string.action_reply);
        assertEquals("\"Bob Jones\" <bob@pelraro.ru>", ((CompoundLetterView) activity.findViewById(R.id.to)).getRecipientsString());
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        answer(list, 1, R.string.action_forward);
        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText("bob@pelraro.ru");
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals("[Fwd: Quarterly report +report.txt, Re: Lunch on Friday, Welcome]", new TreeSet<>(server.mails("bob@pelraro.ru", "Inbox")).toString());
    }

    @Test
    public void sendsADraftOpenedFromDrafts() throws Exception {
        server.seed("message | alice@pelraro.ru | Drafts | | Alice Smith <alice@pelraro.ru> | bob@pelraro.ru | Half done | Text | a.txt | text/plain | a");
        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) box.findViewById(R.id.mail_list)).getRefreshableView();
        ListView folders = box.findViewById(R.id.folder_list);
        StandInServer.await(() -> folders.getCount() > 2);
        for (int i = 0; i < folders.getCount(); i++) {
            if (folders.getItemAtPosition(i) instanceof MailBoxFolder && ((MailBoxFolder) folders.getItemAtPosition(i)).getId() == 500001L) {
                folders.performItemClick(null, i, i);
            }
        }
        StandInServer.await(() -> list.getItemAtPosition(0) instanceof MailMessage && ((MailMessage) list.getItemAtPosition(0)).getFolder() == 500001L);
        answer(list, 0, R.string.action_draft);
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(List.of("Half done +a.txt", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
        assertEquals(List.of(), server.mails(ALICE, "Drafts"));
    }
}
