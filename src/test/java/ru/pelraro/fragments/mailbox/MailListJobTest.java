package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.SlideStackActivity;

/** Job 3/4: the mailbox lists the inbox, refreshes, pages, and shows another folder chosen on the folders page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailListJobTest extends StandInTest {

    /**
     * Set by open and read by mails and choose, so open must run first.
     */
    private SlideStackActivity activity;

    private ListView open() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = mails().getRefreshableView();
        // A count above zero is not enough on its own; the first adapter item must also be
        // non-null.
        StandInServer.await(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        return list;
    }

    private PullToRefreshListView mails() {
        return (PullToRefreshListView) activity.findViewById(R.id.mail_list);
    }

    /** Sender, subject, unread / flag / attach marks of each row on screen. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView sender = row.findViewById(R.id.sender);
            // Child views without a sender field are skipped.
            if (sender != null) {
                // For example, a flagged, read row with no attachment comes out as Carol White |
                // Concert tickets f.
                rows.add(sender.getText() + " | " + ((TextView) row.findViewById(R.id.subject)).getText()
                        + (row.findViewById(R.id.unread).getVisibility() == View.VISIBLE ? " u" : "")
                        + (row.findViewById(R.id.flag).getVisibility() == View.VISIBLE ? " f" : "")
                        + (row.findViewById(R.id.attach).getVisibility() == View.VISIBLE ? " a" : ""));
            }
        }
        return rows;
    }

    @Test
    public void showsTheInboxRefreshesAndOpensAFolder() throws Exception {
        ListView list = open();
        assertEquals(List.of("Carol White | Concert tickets f", "Bob Jones | Quarterly report a", "Bob Jones | Lunch on Friday u"),
                rows(list));
        assertEquals("Shall we meet at noon? Bob", ((TextView) list.getChildAt(2).findViewById(R.id.snippet)).getText().toString());
        // The title counts unread inbox mail: only Lunch on Friday is unread, which gives Inbox
        // (1).
        assertEquals("Inbox (1)", ((TextView) activity.findViewById(R.id.top_bar).findViewById(R.id.title)).getText().toString());

        // Seeds an Inbox message marked uf with a text attachment, so its row must carry all three
        // marks.
        server.seed("message | alice@pelraro.ru | Inbox | uf | Dan <dan@pelraro.ru> | alice@pelraro.ru | Hi | New | a.txt | text/plain | A");
        // The pull gesture refreshes the list, and the new message then comes first in it.
        pull(mails());
        StandInServer.await(() -> rows(list).size() == 4);
        assertEquals("Dan | Hi u f a", rows(list).get(0));
        // The activity is drawn before the icon drawables and typefaces are checked.
        draw(activity);
        for (int icon : new int[] {R.id.unread, R.id.flag, R.id.attach}) {
            assertNotNull(((ImageView) list.getChildAt(0).findViewById(icon)).getDrawable());
        }
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.sender)).getTypeface().isBold()); // unread
        // A read row's sender has no typeface set at all, rather than a non-bold one.
        assertNull(((TextView) list.getChildAt(1).findViewById(R.id.sender)).getTypeface());

        ListView folders = activity.findViewById(R.id.folder_list);
        // The first folder row now counts two unread messages: Lunch on Friday and Hi.
        assertEquals("2", ((TextView) folders.getChildAt(0).findViewById(R.id.counter)).getText().toString());
        choose(folders, "Work");
        StandInServer.await(() -> rows(list).size() == 1);
        assertEquals(List.of("Bob Jones | Project plan"), rows(list));

        choose(folders, "Drafts");
        TextView empty = (TextView) list.getEmptyView();
        // Drafts holds no mail, so the list's empty view turns visible with the nothing-found
        // text.
        StandInServer.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(List.of(View.VISIBLE, app.getString(R.string.mapp_search_list_nothing_finded)),
                List.of(empty.getVisibility(), empty.getText().toString()));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        for (int i = 1; i <= 62; i++) {
            server.seed("message | alice@pelraro.ru | Inbox | | Bob <bob@pelraro.ru> | alice@pelraro.ru | Note " + i + " | text");
        }
        ListView list = open();
        // The 62 seeded notes plus the three inbox messages make 65, and the first page shows 60
        // of them.
        assertEquals(60, count(list));
        // Selecting position 50, near the loaded end, makes the list fetch the next page.
        list.setSelection(50);
        StandInServer.await(() -> count(list) == 65);
        // Position 64, the last item, is the oldest inbox message, Lunch on Friday.
        assertEquals("Lunch on Friday", ((MailMessage) list.getItemAtPosition(64)).getSubject());
    }

    @Test
    public void theVirtualFoldersListUnreadAndFlaggedMailOfAllOpenFolders() throws Exception {
        // An unread, flagged message in Work lets both virtual folders show mail from outside the
        // Inbox.
        server.seed("message | alice@pelraro.ru | Work | uf | Dan <dan@pelraro.ru> | alice@pelraro.ru | Budget | Figures");
        ListView list = open();
        ListView folders = activity.findViewById(R.id.folder_list);
        choose(folders, app.getString(R.string.mailbox_all_unread));
        // Budget comes first in both virtual folders, ahead of the inbox messages.
        List<String> unread = List.of("Dan | Budget u f", "Bob Jones | Lunch on Friday u");
        StandInServer.await(() -> rows(list).equals(unread));
        assertEquals(unread, rows(list));
        choose(folders, app.getString(R.string.mailbox_all_flagged));
        List<String> flagged = List.of("Dan | Budget u f", "Carol White | Concert tickets f");
        StandInServer.await(() -> rows(list).equals(flagged));
        assertEquals(flagged, rows(list));
    }

    /**
     * Counts items from position 0 up to the first null item, so a trailing null item is left out
     * of the count.
     */
    private static int count(ListView list) {
        int n = 0;
        while (n < list.getCount() && list.getItemAtPosition(n) != null) {
            n++;
        }
        return n;
    }

    /** Drags the list down past the header's threshold and lets go. */
    private static void pull(View view) {
        // All events share one down time and event time, t; only the action and the y coordinate
        // change.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down at y 10, moves to 200 and 400, then up at 400: a 390-pixel drag down the middle of
        // the view.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], x, e[1], 0);
            view.dispatchTouchEvent(ev);
            // Each obtained event is recycled once it has been dispatched.
            ev.recycle();
        }
    }

    private void choose(ListView folders, String name) {
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            // getName(activity) yields the display names, which the virtual folders need in order
            // to match their string resources.
            if (item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName(activity))) {
                folders.performItemClick(null, i, i);
                return;
            }
        }
        // A missing folder fails the test with its name.
        throw new AssertionError(name);
    }
}
