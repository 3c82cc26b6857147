/*
 * Covers reading a message end to end against StandInServer. open() signs in as ALICE, waits for
 * the inbox list, taps the row with the wanted subject, builds ReadActivity from the intent the
 * mailbox started, and waits until both the WebView body and the subject header are set. The tests
 * then check the header, the attachment gallery, read marking and the move to the older message,
 * an image preview, opening and saving an attachment, a mail link in the body, and the sender
 * card's actions. The read field set by open() is shared state: web(), body() and subject() read
 * it, so open() must run first in each test.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.writemail.FilledMailActivity;

/** Job 18: a message opened from the inbox list shows its header, body and attachment, is marked read, leads on. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailJobTest extends StandInTest {

    /**
     * The account every test signs in as, and the To address the header should show.
     */
    private static final String ALICE = "alice@pelraro.ru";
    private ReadActivity read;

    /** Signs in, lists the inbox and taps the row with the subject; returns when the body is shown. */
    private void open(String subject) throws Exception {
        StandInServer.signIn(app, ALICE, "alice-pass");
        SlideStackActivity mailbox = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) mailbox.findViewById(R.id.mail_list)).getRefreshableView();
        // The list can report rows before their items arrive, so this waits until row 2 holds an
        // item.
        StandInServer.await(() -> list.getCount() > 2 && list.getItemAtPosition(2) != null);
        int row = 0;
        // The subject must be among the loaded rows; this loop has no other stopping point.
        while (!subject.equals(((MailMessage) list.getItemAtPosition(row)).getSubject())) {
            row++;
        }
        list.performItemClick(null, row, row);
        // The mailbox only records the intent it started, so the test builds ReadActivity from
        // that intent itself.
        read = Robolectric.buildActivity(ReadActivity.class, shadowOf(mailbox).getNextStartedActivity()).setup().get();
        // The header can change after the body loads, so both the loaded body and the matching
        // subject are awaited.
        StandInServer.await(() -> shadowOf(web()).getLastLoadDataWithBaseURL() != null && subject(read).equals(subject));
    }

    @Test
    public void opensAMessageMarksItReadAndMovesToTheOlderOne() throws Exception {
        open("Quarterly report");
        View gallery = read.findViewById(R.id.attachments_gallery);
        StandInServer.await(() -> gallery.findViewById(R.id.attachment_image_name) != null);
        assertEquals("report.txt", text(gallery, R.id.attachment_image_name));
        assertEquals("Bob Jones", text(read.findViewById(R.id.from_addr_block), R.id.text));
        assertEquals("alice@pelraro.ru", text(read.findViewById(R.id.to_addr_block), R.id.text));
        assertTrue(body().contains(">The report is attached.</body>"));

        // Before the move, the older message is still unread on the server.
        assertTrue(server.unread(ALICE, "Lunch on Friday"));
        View older = read.findViewById(R.drawable.top_bar_down_btn);
        // The neighbours are looked up in the local list after the body loads; till then a tap does nothing.
        StandInServer.await(() -> older.performClick() && subject(read).equals("Lunch on Friday"));
        // Marking as read reaches the server after the body shows, so both are awaited together.
        StandInServer.await(() -> body().contains("Shall we meet at noon?<br>Bob") && !server.unread(ALICE, "Lunch on Friday"));
        assertEquals("Lunch on Friday", subject(read));
        assertFalse(server.unread(ALICE, "Lunch on Friday"));
    }

    @Test
    public void anImageAttachmentShowsItsPreview() throws Exception {
        // Seeds one pipe-separated message whose dot.png attachment is given as base64 bytes.
        server.seed("message | alice@pelraro.ru | Inbox | | Bob Jones <bob@pelraro.ru> | alice@pelraro.ru | Photo | Look | dot.png | image/png | "
                + "base64:iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
        open("Photo");
        View gallery = read.findViewById(R.id.attachments_gallery);
        // A framed thumbnail is taken as the sign that the preview bitmap is loaded.
        StandInServer.await(() -> gallery.findViewById(R.id.attachment_thumbnail) != null
                && ((FramedImageView) gallery.findViewById(R.id.attachment_thumbnail)).isFramed());
        BitmapDrawable preview = (BitmapDrawable) ((FramedImageView) gallery.findViewById(R.id.attachment_thumbnail)).getDrawable();
        // The preview must hold the image's decoded pixels, red at (1, 1).
        assertEquals(Color.RED, preview.getBitmap().getPixel(1, 1));
    }

    @Test
    public void opensTheAttachmentAndSavesItInTheFolderPicked() throws Exception {
        open("Quarterly report");
        // A device's storage: mounted, with room and a Download folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "Download").mkdir();
        // Registers block counts for the external cache directory, so the save path finds free
        // space there.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 100, 100, 100);
        AdapterView<?> gallery = read.findViewById(R.id.attachments_gallery);
        StandInServer.await(() -> gallery.getCount() == 1);
        // Position 2 picks opening the attachment, which starts an ACTION_VIEW intent for a file
        // copy.
        choose(gallery, 2);
        StandInServer.await(() -> shadowOf(read).peekNextStartedActivity() != null);
        Intent view = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed file's contents must equal the attachment's text.
        assertEquals("Sales grew by 4 percent.\n", Files.readString(new File(view.getData().getPath()).toPath()));

        // Position 1 is save as, which starts the folder picker.
        choose(gallery, 1);
        Intent pick = shadowOf(read).getNextStartedActivity();
        FileBrowserActivity picker = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        // OK without a tap returns the folder the picker opened in, which the test reads back
        // next.
        picker.onOptionsItemSelected(new RoboMenuItem(R.string.ok));
        String folder = shadowOf(picker).getResultIntent().getStringExtra("EXT_FOLDER_FOR_SAVE");
        // Hands the picker's result to ReadActivity as onActivityResult would.
        shadowOf(read).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The toast comes once the file is written, so it is awaited before the file is read.
        StandInServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The file keeps the attachment's name, inside the folder chosen.
        assertEquals("Sales grew by 4 percent.\n", Files.readString(new File(folder, "report.txt").toPath()));
        assertEquals(app.getString(R.string.file_saved_in_folder, folder), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the attachment and the action at the position of the dialog it shows (save, save as, open). */
    private void choose(AdapterView<?> gallery, int action) {
        // The single attachment sits at position 0.
        gallery.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) read.getSupportFragmentManager().findFragmentByTag("OpenAttachDialog")).getDialog();
        ((ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).performItemClick(null, action, action);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAddressInTheBodyOpensCompose() throws Exception {
        server.seed("message | alice@pelraro.ru | Inbox | | Bob Jones <bob@pelraro.ru> | alice@pelraro.ru | Contact | Ask carol@example.org");
        open("Contact");
        // (?s) lets .* cross line breaks; the regex keeps only the href of the anchor around the
        // address.
        String href = body().replaceAll("(?s).*<a href=\"([^\"]*)\">carol@example.org</a>.*", "$1");
        // The WebView resolves the link against the base URL it was given and asks its client.
        String url = URI.create(shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl).resolve(href).toString();
        // true means the client took over the URL itself, starting compose rather than loading a
        // page.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url));
        // The address has no display name, so it appears as both name and address.
        assertEquals("\"carol@example.org\" <carol@example.org>", compose(shadowOf(read).getNextStartedActivity()));
    }

    @Test
    public void theSenderCardWritesSearchesAndMakesAFilter() throws Exception {
        open("Lunch on Friday");
        // The card offers a filter for accounts of the SMS sign-in type only.
        AccountManager.get(app).setUserData(new android.accounts.Account(ALICE, "com.my.mail"), "type", "SMS");
        ((View) read.findViewById(R.id.from_addr_block).findViewById(R.id.text).getParent()).performClick();
        StandInServer.await(() -> read.findViewById(R.id.contact_email) != null);
        // The card's views are looked up through the read window's decor view.
        View card = read.getWindow().getDecorView();
        assertEquals("bob@pelraro.ru", text(card, R.id.contact_email));
        assertEquals("Bob Jones", text(card, R.id.contact_name));

        card.findViewById(R.id.action_compose).performClick();
        assertEquals("\"Bob Jones\" <bob@pelraro.ru>", compose(shadowOf(read).getNextStartedActivity()));

        card.findViewById(R.id.action_search_all_mails).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(read).getNextStartedActivity()).setup().get();
        ListView found = ((PullToRefreshListView) search.findViewById(R.id.mail_list)).getRefreshableView();
        // Searching all mail for the sender must find exactly these four messages, in this order.
        StandInServer.await(() -> subjectsOf(found).size() == 4);
        assertEquals(List.of("Re: Lunch on Friday", "Project plan", "Quarterly report", "Lunch on Friday"), subjectsOf(found));
        assertEquals("bob@pelraro.ru", text(search.getWindow().getDecorView(), R.id.search_text));

        card.findViewById(R.id.action_contact_filter).performClick();
        NewFilterActivity filter = Robolectric.buildActivity(NewFilterActivity.class, shadowOf(read).getNextStartedActivity()).setup().get();
        // The new filter's From field holds the sender's address as both name and address.
        assertEquals("\"bob@pelraro.ru\" <bob@pelraro.ru>", ((CompoundLetterView) filter.findViewById(R.id.from)).getRecipientsString());
    }

    /** Opens the compose screen the intent resolves to; returns its To field. */
    private String compose(Intent intent) {
        // First checks that the intent resolves to FilledMailActivity through the manifest, then
        // builds that activity from it.
        assertEquals(FilledMailActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        FilledMailActivity activity = Robolectric.buildActivity(FilledMailActivity.class, intent).setup().get();
        return ((CompoundLetterView) activity.findViewById(R.id.to)).getRecipientsString();
    }

    private static String text(View parent, int id) {
        // Fails with an exception if the id is missing under parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String subject(ReadActivity read) {
        return text(read.getWindow().getDecorView(), R.id.mailbox_mailmessage_content_theme);
    }

    private WebView web() {
        return read.findViewById(R.id.mailbox_mailmessage_content_view);
    }

    private String body() {
        // String.valueOf turns missing data into "null" instead of throwing.
        return String.valueOf(shadowOf(web()).getLastLoadDataWithBaseURL().data);
    }
}
