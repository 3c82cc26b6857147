/*
 * Tests SearchActivity against StandInServer. open() signs in and starts search with an empty
 * MailboxSearch; search() types the words and fires the keyboard's search action on the field. The
 * first test checks suggestions for "bo", the results for "lunch", that opening a result marks it
 * read, and that "zebra" shows the empty view. The second seeds 62 matching messages and checks
 * that reaching the end of the list loads the rest. subjectsOf comes from StandInTest.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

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

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.pulltorefresh.PullToRefreshListView;

/** Job 13: typed words find the messages holding them, with suggestions while typing; results page and open. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest extends StandInTest {

    /**
     * activity, list and text are set by open(), which each test calls first.
     */
    private SearchActivity activity;
    private ListView list;
    private AutoCompleteTextView text;

    /** Opens search as the mailbox's search button does: with an empty query, which runs no search. */
    private void open() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("extra_search_query", new MailboxSearch(""))).setup().get();
        list = ((PullToRefreshListView) activity.findViewById(R.id.mail_list)).getRefreshableView();
        text = activity.findViewById(R.id.search_text);
    }

    private void search(String words) {
        text.setText(words);
        // IME_ACTION_SEARCH runs the field's editor-action handling as the keyboard's search key
        // does.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void suggestsFindsOpensAndShowsNothingFound() throws Exception {
        open();
        // An empty query lists nothing.
        assertEquals(List.of(), subjects());
        StandInServer.await(() -> text.getAdapter() != null);
        text.setText("bo");
        // Headers are left out by items(), leaving three entries; the same address appears twice
        // because it shows up in two sections.
        StandInServer.await(() -> items(text.getAdapter()).size() == 3);
        assertEquals(List.of("bob@pelraro.ru", "bob", "bob@pelraro.ru"), items(text.getAdapter()));

        search("lunch");
        StandInServer.await(() -> subjects().size() == 2);
        assertEquals(List.of("Re: Lunch on Friday", "Lunch on Friday"), subjects());
        // Position 1 holds "Lunch on Friday", the older of the two results.
        list.performItemClick(null, 1, 1);
        // Loading the message in ReadActivity is what marks it read on the server.
        Robolectric.buildActivity(ReadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        StandInServer.await(() -> !server.unread("alice@pelraro.ru", "Lunch on Friday"));
        assertFalse(server.unread("alice@pelraro.ru", "Lunch on Friday"));

        search("zebra");
        StandInServer.await(() -> list.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals(List.of(), subjects());
    }

    @Test
    public void scrollingToTheEndLoadsMoreResults() throws Exception {
        for (int i = 1; i <= 62; i++) {
            server.seed("message | alice@pelraro.ru | Inbox | | Bob <bob@pelraro.ru> | alice@pelraro.ru | Note " + i + " | text");
        }
        open();
        search("note");
        // The first page holds 60 of the 62 matches.
        StandInServer.await(() -> subjects().size() == 60);
        // Selecting the last row scrolls to the end, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        StandInServer.await(() -> subjects().size() == 62);
        assertEquals(62, subjects().size());
    }

    /** What the suggestion drop-down lists, without its section headers. */
    private static List<String> items(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Section2 items are the drop-down's section headers.
            if (!(adapter.getItem(i) instanceof CompositeAdapter.Section2)) {
                out.add(String.valueOf(adapter.getItem(i)));
            }
        }
        return out;
    }

    private List<String> subjects() {
        return subjectsOf(list);
    }
}
