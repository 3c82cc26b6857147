package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.view.quickactions.QuickActionLayout;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;

/** Job 19: messages acted on from the list (edit mode, quick actions) and from an open message, on screen and on the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsJobTest extends StandInTest {

    @Test
    public void flagsAndTrashesPickedMessages() throws Exception {
        SlideStackActivity activity = open();
        ListView list = mails(activity);
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);

        pick(list, "Lunch on Friday");
        // Child 2 of the bar flags the picked message, which then shows the f suffix.
        bar.getChildAt(2).performClick();
        StandInServer.await(() -> subjects(list).contains("Lunch on Friday f"));

        pick(list, "Quarterly report");
        // The last child is trash, which asks for the confirmation that ok gives.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ok();
        // Trashing drops the report's row, leaving two rows, both flagged.
        StandInServer.await(() -> subjects(list).size() == 2);
        assertEquals(List.of("Concert tickets f", "Lunch on Friday f"), subjects(list));
        StandInServer.await(() -> server.mails("alice@pelraro.ru", "Trash").size() == 1);
        // server.mails lists subjects and adds +report.txt for the attachment the trashed message
        // carries.
        assertEquals(List.of(List.of("Concert tickets", "Lunch on Friday"), List.of("Quarterly report +report.txt")),
                List.of(server.mails("alice@pelraro.ru", "Inbox"), server.mails("alice@pelraro.ru", "Trash")));
        // The flag set in the first step must also reach the server.
        StandInServer.await(() -> server.flagged("alice@pelraro.ru", "Lunch on Friday"));
    }

    @Test
    public void marksReadMovesToFolderSpamsAndRestoresFromTrash() throws Exception {
        SlideStackActivity activity = open();
        ListView list = mails(activity);
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);

        // The bar holds read, flag, move, spam and trash, with a divider between two of them.
        pick(list, "Lunch on Friday");
        // Child 0 marks the picked message read.
        bar.getChildAt(0).performClick();
        // Both the server and the row must lose the unread mark before the assertion runs.
        StandInServer.await(() -> !server.unread("alice@pelraro.ru", "Lunch on Friday")
                && row(list, "Lunch on Friday").findViewById(R.id.unread).getVisibility() != View.VISIBLE);
        assertEquals(List.of(false, true), List.of(server.unread("alice@pelraro.ru", "Lunch on Friday"),
                row(list, "Lunch on Friday").findViewById(R.id.unread).getVisibility() != View.VISIBLE));

        pick(list, "Quarterly report");
        // Child 4 moves the message, and pickFolder chooses Work in the folder dialog that opens.
        bar.getChildAt(4).performClick();
        pickFolder("Work");
        pick(list, "Concert tickets");
        // Child 6 reports spam and child 8 trashes; each asks for confirmation.
        bar.getChildAt(6).performClick();
        ok();
        pick(list, "Lunch on Friday");
        bar.getChildAt(8).performClick();
        ok();
        StandInServer.await(() -> subjects(list).isEmpty() && server.mails("alice@pelraro.ru", "Inbox").isEmpty());
        // Inbox ends empty on screen and on the server; Work holds its own Project plan plus the
        // moved report, and Spam and Trash hold one message each.
        assertEquals(List.of(List.of(), List.of("Project plan", "Quarterly report +report.txt"), List.of("Concert tickets"),
                List.of("Lunch on Friday")), List.of(subjects(list), server.mails("alice@pelraro.ru", "Work"),
                server.mails("alice@pelraro.ru", "Spam"), server.mails("alice@pelraro.ru", "Trash")));

        // From Trash, the same move action at child 4 restores the message to Inbox.
        openFolder(activity.findViewById(R.id.folder_list), "Trash");
        StandInServer.await(() -> subjects(list).equals(List.of("Lunch on Friday")));
        pick(list, "Lunch on Friday");
        bar.getChildAt(4).performClick();
        pickFolder("Inbox");
        StandInServer.await(() -> subjects(list).isEmpty() && server.mails("alice@pelraro.ru", "Trash").isEmpty());
        assertEquals(List.of(List.of(), List.of("Lunch on Friday")), List.of(subjects(list), server.mails("alice@pelraro.ru", "Inbox")));
    }

    @Test
    public void notSpamGoesToInboxAndSpamIsEmptied() throws Exception {
        // Two spam messages are seeded so that one is left in the list after the first is
        // released.
        server.seed("message | alice@pelraro.ru | Spam | | Prize <win@prize.example> | alice@pelraro.ru | You won | Claim now",
                "message | alice@pelraro.ru | Spam | | Pills <ads@pills.example> | alice@pelraro.ru | Cheap pills | Buy");
        SlideStackActivity activity = open();
        ListView list = mails(activity);
        openFolder(activity.findViewById(R.id.folder_list), "Spam");
        StandInServer.await(() -> subjects(list).size() == 2);
        pick(list, "You won");
        ((ViewGroup) activity.findViewById(R.id.bottom_bar)).getChildAt(6).performClick();
        ok();
        StandInServer.await(() -> subjects(list).equals(List.of("Cheap pills")));
        StandInServer.await(() -> server.mails("alice@pelraro.ru", "Spam").size() == 1);
        assertEquals(List.of("Cheap pills"), subjects(list));
        // The released message comes first in the server's Inbox list, ahead of the three it
        // already held.
        assertEquals(List.of("You won", "Concert tickets", "Quarterly report +report.txt", "Lunch on Friday"),
                server.mails("alice@pelraro.ru", "Inbox"));

        ListView folders = activity.findViewById(R.id.folder_list);
        // The Spam row's clean button must be visible before it is clicked, so its visibility is
        // awaited.
        StandInServer.await(() -> folderRow(folders, "Spam").findViewById(R.id.button_clean).getVisibility() == View.VISIBLE);
        folderRow(folders, "Spam").findViewById(R.id.button_clean).performClick();
        // Emptying Spam asks for confirmation too.
        ok();
        StandInServer.await(() -> subjects(list).isEmpty() && server.mails("alice@pelraro.ru", "Spam").isEmpty());
        assertEquals(List.of(List.of(), List.of()), List.of(subjects(list), server.mails("alice@pelraro.ru", "Spam")));
    }

    @Test
    public void aQuickActionUnflagsARow() throws Exception {
        ListView list = mails(open());
        // Runs the row's FlagAction on Concert tickets, which starts out flagged, so the action
        // unflags it.
        quickAction(list, "Concert tickets", MailsAbstractFragment.FlagAction.class);
        StandInServer.await(() -> !server.flagged("alice@pelraro.ru", "Concert tickets") && subjects(list).contains("Concert tickets"));
        // The row stays in the list, now without its f suffix, and the server has it unflagged.
        assertEquals(List.of(List.of("Concert tickets", "Quarterly report", "Lunch on Friday"), false),
                List.of(subjects(list), server.flagged("alice@pelraro.ru", "Concert tickets")));
    }

    @Test
    public void actsFromAnOpenMessage() throws Exception {
        SlideStackActivity mailbox = open();
        ListView list = mails(mailbox);
        int row = subjects(list).indexOf("Lunch on Friday");
        // Clicking the row starts ReadActivity, whose intent is taken to build it.
        list.performItemClick(null, row, row);
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, shadowOf(mailbox).getNextStartedActivity()).setup().get();
        // Opening the message marks it read (here and on the server); the header's icons then mark it unread and flag it.
        ImageView readIcon = read.findViewById(R.id.mailbox_mailmessage_content_readed);
        StandInServer.await(() -> !server.unread("alice@pelraro.ru", "Lunch on Friday")
                && shadowOf(readIcon.getDrawable()).getCreatedFromResId() == R.drawable.ic_read_screen_read);
        readIcon.performClick();
        read.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        StandInServer.await(() -> server.unread("alice@pelraro.ru", "Lunch on Friday") && server.flagged("alice@pelraro.ru", "Lunch on Friday"));
        // Checked before the move: the open message, once reloaded, may be marked read again.
        assertEquals(List.of(true, true), List.of(server.unread("alice@pelraro.ru", "Lunch on Friday"), server.flagged("alice@pelraro.ru", "Lunch on Friday")));
        ((ViewGroup) read.findViewById(R.id.bottom_bar)).getChildAt(2).performClick();
        // In ReadActivity, child 2 of the bottom bar is move, and pickFolder picks Work.
        pickFolder("Work");
        StandInServer.await(() -> server.mails("alice@pelraro.ru", "Work").size() == 2);
        // Work now holds two messages, and the moved message stays flagged on the server.
        assertEquals(List.of(List.of("Project plan", "Lunch on Friday"), true), List.of(server.mails("alice@pelraro.ru", "Work"),
                server.flagged("alice@pelraro.ru", "Lunch on Friday")));
    }

    /**
     * Opens the row's quick actions as a full swipe leaves them and runs the one of the kind as its button does
     * (less the row's closing scroll, which re-posts itself forever under Robolectric's paused clock).
     */
    private static void quickAction(ListView list, String subject, Class<?> kind) {
        // Child 1 of the row is its QuickActionLayout; rebuildChildren fills it with the action
        // buttons.
        QuickActionLayout actions = (QuickActionLayout) ((ViewGroup) row(list, subject)).getChildAt(1);
        actions.rebuildChildren();
        for (int i = 0; i < actions.getChildCount(); i++) {
            // Each button's tag is its action; the first tag of the requested class is run through
            // onClick with that button.
            if (kind.isInstance(actions.getChildAt(i).getTag())) {
                ((MailsAbstractFragment.BottomAction) actions.getChildAt(i).getTag()).onClick(actions.getChildAt(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No button of that kind fails the test with the class.
        throw new AssertionError(kind);
    }

    private SlideStackActivity open() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = mails(activity);
        // A count above zero is not enough on its own; the first adapter item must be non-null
        // too.
        StandInServer.await(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        return activity;
    }

    private static ListView mails(SlideStackActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.mail_list)).getRefreshableView();
    }

    /** Presses OK on the latest dialog (the code's confirmation). */
    private static void ok() {
        // Idles first so a confirmation posted by the click is showing before getLatestDialog is
        // read.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the folder in the latest dialog's list (FolderSelectionDialog). */
    private static void pickFolder(String name) {
        ShadowLooper.idleMainLooper();
        // The folder list inside the dialog is found by walking its decor view.
        ListView l = listIn(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < l.getCount(); i++) {
            // Every item of that list is cast to MailBoxFolder, and matching uses getName without
            // a context.
            if (name.equals(((MailBoxFolder) l.getItemAtPosition(i)).getName())) {
                l.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static ListView listIn(View v) {
        // Descends depth-first but never into a ListView; the first ListView found is returned, or
        // null when there is none.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    private static View folderRow(ListView folders, String name) {
        for (int i = 0; i < folders.getChildCount(); i++) {
            // Child i shows adapter position firstVisible + i, so a scrolled list still maps rows
            // to the right folders.
            Object item = folders.getItemAtPosition(folders.getFirstVisiblePosition() + i);
            if (item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName())) {
                return folders.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private static View row(ListView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView s = list.getChildAt(i).findViewById(R.id.subject);
            // contentEquals compares the TextView's CharSequence without turning it into a String;
            // rows without a subject view are skipped.
            if (s != null && subject.contentEquals(s.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(subject);
    }

    private static void pick(ListView list, String subject) {
        View row = row(list, subject);
        // Calls the long-click listener directly with the row's adapter position, which puts the
        // row into edit mode as picked.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
    }

    private static List<String> subjects(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView s = row.findViewById(R.id.subject);
            if (s != null) {
                // For example, the flagged Concert tickets row becomes Concert tickets f.
                rows.add(s.getText() + (row.findViewById(R.id.flag).getVisibility() == View.VISIBLE ? " f" : ""));
            }
        }
        return rows;
    }
}
