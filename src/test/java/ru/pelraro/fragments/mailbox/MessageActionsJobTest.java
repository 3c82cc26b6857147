package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.SlideStackActivity;

/** Job 19: messages picked in the list are flagged and moved to trash, on screen and on the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsJobTest extends StandInTest {

    @Test
    public void flagsAndTrashesPickedMessages() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.mail_list)).getRefreshableView();
        StandInServer.await(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);

        pick(list, "Lunch on Friday");
        bar.getChildAt(2).performClick();
        StandInServer.await(() -> subjects(list).contains("Lunch on Friday f"));

        pick(list, "Quarterly report");
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.await(() -> subjects(list).size() == 2);
        assertEquals(List.of("Concert tickets f", "Lunch on Friday f"), subjects(list));
        StandInServer.await(() -> server.mails("alice@pelraro.ru", "Trash").size() == 1);
        assertEquals(List.of(List.of("Concert tickets", "Lunch on Friday"), List.of("Quarterly report +report.txt")),
                List.of(server.mails("alice@pelraro.ru", "Inbox"), server.mails("alice@pelraro.ru", "Trash")));
        StandInServer.await(() -> server.flagged("alice@pelraro.ru", "Lunch on Friday"));
    }

    private static void pick(ListView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView s = list.getChildAt(i).findViewById(R.id.subject);
            if (s != null && subject.contentEquals(s.getText())) {
                View row = list.getChildAt(i);
                list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
                return;
            }
        }
        throw new AssertionError(subject);
    }

    private static List<String> subjects(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView s = row.findViewById(R.id.subject);
            if (s != null) {
                rows.add(s.getText() + (row.findViewById(R.id.flag).getVisibility() == View.VISIBLE ? " f" : ""));
            }
        }
        return rows;
    }
}
