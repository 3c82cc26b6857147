/*
 * Robolectric tests of the compose screen, FilledMailActivity, sending through StandInServer. They
 * cover new mail with files, gallery images and another app's content, reply, reply-all, forward,
 * drafts saved and sent, and feedback. Screens are opened by the intent action that the app's
 * buttons use; compose and answer keep the current activity in a field, which the send and attach
 * helpers then act on. Because the server records each mail as its subject plus "+name" per
 * attachment, one string checks both text and files. Before every test the account is signed in,
 * so its Sent folder already holds one reply, which tests use to show that nothing new was sent.
 */
package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.QueryProvider;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.Dialogs;

/** Job 9: new mail with files, images or other apps' content, reply (all), forward, drafts and feedback go through the app's
 * send chain, also after the form is recreated; bad recipients send nothing. */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobTest extends StandInTest {

    /**
     * The account every test signs in as and sends from.
     */
    private static final String ALICE = "alice@pelraro.ru";
    /**
     * Set by compose, answer and the tests themselves; the attach helper and each send press act
     * on it.
     */
    private FilledMailActivity activity;
    /**
     * Set only by compose; it lets a test recreate the same screen.
     */
    private ActivityController<FilledMailActivity> form;

    @Before
    public void setUp() throws Exception {
        StandInServer.signIn(app, ALICE, "alice-pass");
    }

    /** Opens compose as the mailbox's new-mail button does and types into its fields. */
    private Fragment compose(String to, String subject, String body) {
        // The action comes from a string resource, the same one the mailbox's new-mail button
        // uses.
        form = Robolectric.buildActivity(FilledMailActivity.class, new Intent(app.getString(R.string.action_new_mail))).setup();
        activity = form.get();
        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText(to);
        ((TextView) activity.findViewById(R.id.subject)).setText(subject);
        ((TextView) activity.findViewById(R.id.mailbox_create_new_body)).setText(body);
        // Returns the compose fragment, to which tests deliver attachment results directly.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void sendsAMessageWithAFile() throws Exception {
        Fragment form = compose("bob@pelraro.ru", "Plans", "See you at six");
        File file = new File(app.getCacheDir(), "plan.txt");
        Files.writeString(file.toPath(), "6 pm");
        // Request code 3 with a string ArrayList under EXT_FILE_SET is the attachment result that
        // the fragment accepts here.
        form.onActivityResult(3, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET", new ArrayList<>(List.of(file.getPath()))));
        // The send button's view id is a drawable id, so it is found that way.
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(app.getString(R.string.mapp_send_success), ShadowToast.getTextOfLatestToast());
        // For example "Plans +plan.txt": the subject, then the attached file's name.
        assertEquals("Plans +plan.txt", server.mails(ALICE, "Sent").get(0));
        // The recipient's inbox lists the new mail ahead of its Welcome message.
        assertEquals(List.of("Plans +plan.txt", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
    }

    /** The mailbox is open; the save question outlives a turn of the screen, and the draft saved from compose then shows in
     * Drafts with no pull-to-refresh. */
    @Test
    public void backThenYesSavesADraftThatDraftsLists() throws Exception {
        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView folders = box.findViewById(R.id.folder_list);
        // The mailbox is open with its folders loaded before compose starts, so the saved draft
        // later shows in its list.
        StandInServer.await(() -> folders.getCount() > 2);
        compose("", "Later", "Unfinished");
        // Back with content asks whether to save; idling the looper shows the question.
        activity.findViewById(R.drawable.ic_top_bar_back).performClick();
        ShadowLooper.idleMainLooper();
        // Recreating the screen must bring the question back as a restored dialog fragment.
        activity = form.recreate().get();
        ShadowLooper.idleMainLooper();
        // Presses the positive button of each dialog fragment found, which saves the draft.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        StandInServer.await(activity::isFinishing);
        assertEquals(app.getString(R.string.mapp_save_drafts_success), ShadowToast.getTextOfLatestToast());
        // The server's Drafts folder holds the saved subject.
        assertEquals(List.of("Later"), server.mails(ALICE, "Drafts"));
        ListView list = openDrafts(box);
        StandInServer.await(() -> subjectsOf(list).contains("Later"));
        assertEquals(List.of("Later"), subjectsOf(list));
    }

    /** Taps Drafts in the mailbox's folder list once it counts a message there, as a user sees it; returns the message list. */
    private static ListView openDrafts(SlideStackActivity box) throws Exception {
        ListView folders = box.findViewById(R.id.folder_list);
        // A one-element array, because the lambda cannot assign a local variable.
        int[] drafts = {-1};
        StandInServer.await(() -> {
            for (int i = 0; i < folders.getCount(); i++) {
                Object folder = folders.getItemAtPosition(i);
                // Matches the folder id the tests treat as Drafts, and only once it counts a
                // message; if several rows match, the last is kept.
                if (folder instanceof MailBoxFolder && ((MailBoxFolder) folder).getId() == 500001L && ((MailBoxFolder) folder).getMessagesCount() > 0) {
                    drafts[0] = i;
                }
            }
            return drafts[0] >= 0;
        });
        // A click on the Drafts row makes the mailbox show its messages in the mail list that is
        // returned.
        folders.performItemClick(null, drafts[0], drafts[0]);
        return ((PullToRefreshListView) box.findViewById(R.id.mail_list)).getRefreshableView();
    }

    @Test
    public void aMissingOrBadRecipientSendsNothing() throws Exception {
        compose("", "Plans", "See you");
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        // An empty recipient field gives the no-recipient toast.
        assertEquals(app.getString(R.string.mapp_err_no_sender), ShadowToast.getTextOfLatestToast());
        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText("bob");
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        // A recipient without a domain gives the bad-recipient toast, which names what was typed.
        assertEquals(app.getString(R.string.mapp_err_bad_sender, "bob"), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        // Sent still holds only the reply from sign-in, so neither press sent anything.
        assertEquals(List.of("Re: Lunch on Friday"), server.mails(ALICE, "Sent"));
    }

    /** Opens compose on the listed message at the position as the message screen's reply / forward buttons do. */
    private void answer(ListView list, int position, int action) throws Exception {
        // Only the message id is passed; the form loads the rest of the message itself.
        NewMailParameters params = new NewMailParameters.Builder().setMessageId(((MailMessage) list.getItemAtPosition(position)).getId()).build();
        activity = Robolectric.buildActivity(FilledMailActivity.class, new Intent(app.getString(action)).putExtra("extra_new_mail_params", params))
                .setup().get();
        // The subject fills in asynchronously; a non-empty subject shows the message has loaded.
        StandInServer.await(() -> ((TextView) activity.findViewById(R.id.subject)).length() > 0);
    }

    @Test
    public void repliesToAndForwardsMessagesOfTheList() throws Exception {
        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) box.findViewById(R.id.mail_list)).getRefreshableView();
        // Rows load asynchronously, so the test waits until the third row exists and holds an
        // item.
        StandInServer.await(() -> list.getCount() > 2 && list.getItemAtPosition(2) != null);
        answer(list, 2, R.string.action_reply);
        // A reply goes to the sender of the third message, in quoted-name format.
        assertEquals("\"Bob Jones\" <bob@pelraro.ru>", ((CompoundLetterView) activity.findViewById(R.id.to)).getRecipientsString());
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        answer(list, 1, R.string.action_forward);
        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText("bob@pelraro.ru");
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        // A TreeSet sorts the subjects, so the assertion does not depend on the order they
        // arrived; the forward carries the original message's attachment.
        assertEquals("[Fwd: Quarterly report +report.txt, Re: Lunch on Friday, Welcome]", new TreeSet<>(server.mails("bob@pelraro.ru", "Inbox")).toString());
    }

    @Test
    public void quotesAnAfternoonHourAndSizesASmallFile() {
        // The header above a quoted reply or forward, and the size under an attached file.
        long halfPastNoon = new GregorianCalendar(2026, Calendar.MARCH, 2, 12, 30).getTimeInMillis();
        // A half-past-noon time is expected as " 12:30PM " in the quote header, and 512 bytes as
        // "512 b".
        assertEquals(List.of(true, "512 b"), List.of(DateFormatHelper.formatEmailDate(halfPastNoon).contains(" 12:30PM "),
                Dialogs.formatShortFileSize(app, 512)));
    }

    @Test
    public void sendsADraftOpenedFromDrafts() throws Exception {
        // Seeds a draft with one attached text file.
        server.seed("message | alice@pelraro.ru | Drafts | | Alice Smith <alice@pelraro.ru> | bob@pelraro.ru | Half done | Text | a.txt | text/plain | a");
        ListView list = openDrafts(Robolectric.buildActivity(SlideStackActivity.class).setup().get());
        // Waits until the first row is a message from Drafts, not a row left over from the folder
        // shown before.
        StandInServer.await(() -> list.getItemAtPosition(0) instanceof MailMessage && ((MailMessage) list.getItemAtPosition(0)).getFolder() == 500001L);
        // Opened with the draft action; sending it then removes it from Drafts.
        answer(list, 0, R.string.action_draft);
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(List.of("Half done +a.txt", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
        // The sent draft is no longer among the server's drafts.
        assertEquals(List.of(), server.mails(ALICE, "Drafts"));
    }

    /** Taps the button, then the row with the label in the action list it shows, as a user does. */
    private void choose(View button, int label) {
        button.performClick();
        // Calls the inherited choose, which picks the row with the label in the list now shown.
        choose(label);
    }

    /** Picks the attach action; returns what the form then starts for a result. */
    private Intent attach(int label) {
        choose(activity.findViewById(R.drawable.ic_top_bar_attach), label);
        // The chosen attach action starts a picker for a result; its intent is returned.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sendsAnImageFromTheGalleryAndAFileFromAnotherApp() throws Exception {
        // The provider's static field points at the image file before any query runs.
        Media.image = new File(app.getCacheDir(), "photo.jpg");
        Files.writeString(Media.image.toPath(), "jpeg");
        Robolectric.setupContentProvider(Media.class, "media");
        // One provider class serves both authorities: the media store and the other app's files.
        Robolectric.setupContentProvider(Media.class, "files.example");
        compose("bob@pelraro.ru", "Photos", "Two files");
        Intent gallery = attach(R.string.mapp_attach_select_image);
        MediaBrowserActivity browser = Robolectric.buildActivity(MediaBrowserActivity.class, gallery).setup().get();
        GridView folders = browser.findViewById(R.id.folders_grid);
        // The browser loads its folders asynchronously; the first folder opens the image grid.
        StandInServer.await(() -> folders.getCount() > 0);
        folders.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        GridView images = browser.findViewById(R.id.grid);
        StandInServer.await(() -> images.getCount() > 0);
        images.performItemClick(null, 0, 0);
        browser.findViewById(R.id.done_button).performClick();
        // The browser's result goes back to the compose form as its attachment result.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        Intent picker = attach(R.string.mapp_attach_select_from_another_app);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri notes = Uri.parse("content://files.example/notes/1");
        // Supplies the content for the other app's URI, so the form can read five bytes from it.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(notes, () -> new ByteArrayInputStream("notes".getBytes()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(notes));
        // Two attachments, the image and the notes file, give the label "2 files".
        assertEquals("2 files", ((TextView) activity.findViewById(R.id.mailbox_attach_count_label)).getText().toString());
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(List.of("Photos +photo.jpg +notes.txt", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
    }

    @Test
    public void keepsAnUnsentMessageWhenTheScreenIsRecreated() throws Exception {
        // Recipient and subject arrive in the parameters, as another app would pass them.
        NewMailParameters params = new NewMailParameters.Builder().setRecipients(new String[] {"bob@pelraro.ru"}).setSubject("Plans").build();
        ActivityController<FilledMailActivity> screen = Robolectric.buildActivity(FilledMailActivity.class,
                new Intent(app.getString(R.string.action_filled)).putExtra("extra_new_mail_params", params)).setup();
        File file = new File(app.getCacheDir(), "plan.txt");
        Files.writeString(file.toPath(), "6 pm");
        screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onActivityResult(3, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET", new ArrayList<>(List.of(file.getPath()))));
        ((TextView) screen.get().findViewById(R.id.subject)).setText("Plans for Friday");
        // Recreating must keep the recipient, the edited subject and the attached file.
        activity = screen.recreate().get();
        assertEquals("\"bob@pelraro.ru\" <bob@pelraro.ru>", ((CompoundLetterView) activity.findViewById(R.id.to)).getRecipientsString());
        assertEquals("1 file", ((TextView) activity.findViewById(R.id.mailbox_attach_count_label)).getText().toString());
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(List.of("Plans for Friday +plan.txt", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
    }

    @Test
    public void repliesToAllFromTheMessageScreen() throws Exception {
        // Seeds an incoming message from another sender to the signed-in account and a third
        // address.
        server.seed("message | alice@pelraro.ru | Inbox | | Bob Jones <bob@pelraro.ru> | alice@pelraro.ru, carol@example.org | Party | Snacks");
        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) box.findViewById(R.id.mail_list)).getRefreshableView();
        StandInServer.await(() -> list.getItemAtPosition(0) instanceof MailMessage && ((MailMessage) list.getItemAtPosition(0)).getSubject().equals("Party"));
        list.performItemClick(null, 0, 0);
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
        WebView body = read.findViewById(R.id.mailbox_mailmessage_content_view);
        // Waits for the message body to load before using the reply button.
        StandInServer.await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        choose(read.findViewById(R.drawable.ic_bottom_bar_reply), R.string.mailbox_reply_all_to_all);
        activity = Robolectric.buildActivity(FilledMailActivity.class, shadowOf(read).getNextStartedActivity()).setup().get();
        StandInServer.await(() -> ((TextView) activity.findViewById(R.id.subject)).length() > 0);
        // Reply-all goes to the sender and the other recipient; the signed-in account's own
        // address is left out.
        assertEquals("\"bob@pelraro.ru\" <bob@pelraro.ru>, \"carol@example.org\" <carol@example.org>",
                ((CompoundLetterView) activity.findViewById(R.id.to)).getRecipientsString());
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        assertEquals(List.of("Re: Party", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));
    }

    @Test
    public void sendsFeedbackOnlyWithTextOfItsOwn() throws Exception {
        SlideStackActivity box = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // Opens compose with a prefilled feedback body.
        box.sendFeedback();
        activity = Robolectric.buildActivity(FilledMailActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        // The prefilled body alone is not enough; feedback needs text of its own.
        assertEquals(app.getString(R.string.feedback_no_message_text_msg), ShadowToast.getTextOfLatestToast());
        TextView body = activity.findViewById(R.id.mailbox_create_new_body);
        // New text is put ahead of the prefilled body, which is kept.
        body.setText("The list is slow" + body.getText());
        activity.findViewById(R.drawable.ic_top_bar_send).performClick();
        StandInServer.await(activity::isFinishing);
        // The feedback's subject records the app, the system release and the device model.
        assertEquals(List.of("App|Android " + Build.VERSION.RELEASE + "|" + Build.MODEL + "|Mail for Android 1.0, google|", "Re: Lunch on Friday"),
                server.mails(ALICE, "Sent"));
    }

    /** The media store (an image in one bucket, no videos) and another app's file, as the pickers query them. */
    public static class Media extends QueryProvider {
        /**
         * The image file the media rows point at; a test sets it before the provider is queried.
         */
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Paths outside /external/ are the other app's file: one row with its size and display
            // name.
            if (!uri.getPath().startsWith("/external/")) {
                MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
                c.addRow(new Object[] {5, "notes.txt"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(projection);
            // Columns the picker asks for but the map lacks get 1.
            Map<String, Object> row = Map.of("bucket_id", 7, "bucket_display_name", "Camera", "_id", 1, "_data", image.getPath());
            // Only image queries return the row; video queries get an empty cursor.
            if (uri.getPath().startsWith("/external/images/")) {
                c.addRow(Arrays.stream(projection).map(k -> row.getOrDefault(k, 1)).toArray());
            }
            return c;
        }
    }
}
