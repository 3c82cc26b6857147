package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailserver.MailServer;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.pulltorefresh.PullToRefreshListView;

/** Job 18: a message opened from the inbox list shows its header, body and attachment, is marked read, leads on. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailJobTest extends StandInTest {

    @Test
    public void opensAMessageMarksItReadAndMovesToTheOlderOne() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        SlideStackActivity mailbox = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) mailbox.findViewById(R.id.mail_list)).getRefreshableView();
        StandInServer.await(() -> list.getCount() > 2 && list.getItemAtPosition(2) != null);
        int row = 0;
        while (!"Quarterly report".equals(((MailMessage) list.getItemAtPosition(row)).getSubject())) {
            row++;
        }
        list.performItemClick(null, row, row);
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, shadowOf(mailbox).getNextStartedActivity()).setup().get();
        View gallery = read.findViewById(R.id.attachments_gallery);
        StandInServer.await(() -> gallery.findViewById(R.id.attachment_image_name) != null);
        assertEquals("report.txt", text(gallery, R.id.attachment_image_name));
        assertEquals("Quarterly report", subject(read));
        assertEquals("Bob Jones", text(read.findViewById(R.id.from_addr_block), R.id.text));
        assertEquals("alice@pelraro.ru", text(read.findViewById(R.id.to_addr_block), R.id.text));
        assertTrue(body(read).contains(">The report is attached.</body>"));

        assertTrue(server.unread("alice@pelraro.ru", "Lunch on Friday"));
        View older = read.findViewById(R.drawable.top_bar_down_btn);
        // The neighbours are looked up in the local list after the body loads; till then a tap does nothing.
        StandInServer.await(() -> older.performClick() && subject(read).equals("Lunch on Friday"));
        StandInServer.await(() -> body(read).contains("Shall we meet at noon?<br>Bob")
                && !server.unread("alice@pelraro.ru", "Lunch on Friday"));
        assertEquals("Lunch on Friday", subject(read));
        assertFalse(server.unread("alice@pelraro.ru", "Lunch on Friday"));

        ((View) read.findViewById(R.id.from_addr_block).findViewById(R.id.text).getParent()).performClick();
        StandInServer.await(() -> read.findViewById(R.id.contact_email) != null);
        assertEquals("bob@pelraro.ru", text(read.getWindow().getDecorView(), R.id.contact_email));
        assertEquals("Bob Jones", text(read.getWindow().getDecorView(), R.id.contact_name));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String subject(ReadActivity read) {
        return text(read.getWindow().getDecorView(), R.id.mailbox_mailmessage_content_theme);
    }

    private static String body(ReadActivity read) {
        return String.valueOf(shadowOf((android.webkit.WebView) read.findViewById(R.id.mailbox_mailmessage_content_view))
                .getLastLoadDataWithBaseURL().data);
    }
}
