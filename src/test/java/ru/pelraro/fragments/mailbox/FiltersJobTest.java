/*
 * Drives the filter screens end to end under Robolectric against the seeded mail server. One test
 * goes from the mailbox through the account chooser to filter settings, adds a sender filter that
 * moves mail to Work, sees it listed after the server returns it, and deletes it. Two shorter
 * tests open the new-filter form directly: a filter with no sender is never sent, and editing an
 * unknown id ends in an error toast. The action and views helpers find action-bar buttons by
 * walking the view tree.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailapp.FiltersSettingsActivity;
import ru.pelraro.ui.NewFilterActivity;
import ru.pelraro.ui.SlideStackActivity;

/** Job 16: a filter made in the new-filter form is kept by the server, listed in the settings, and deleted there. */
@RunWith(RobolectricTestRunner.class)
public class FiltersJobTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // Gives the server a my.com account with a Work folder, which the form's move-to list
        // offers later; signInMyCom then adds that account to the app.
        server.seed("account | frank@my.com | frank-pass | Frank | Hill", "folder | frank@my.com | Work |");
        StandInServer.signInMyCom(app, server, "frank@my.com");
    }

    /** Settings → Filters: with one my.com account the chooser opens its filters at once. */
    @Test
    public void createsListsAndDeletesAFilter() throws Exception {
        Robolectric.buildActivity(SlideStackActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ChooseAccountActivity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, openSetting("filters")).setup().get();
        // With a single my.com account the chooser finishes during setup and starts the filter
        // settings, whose intent is taken next.
        assertTrue(chooser.isFinishing());
        ActivityController<FiltersSettingsActivity> settings = Robolectric.buildActivity(FiltersSettingsActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup();
        ListView list = settings.get().findViewById(R.id.listView);
        // Index 1 is the second action-bar button in tree order, the one that opens the new-filter
        // form.
        action(settings.get(), 1).performClick();
        // Pausing settings while the form is in front lets the later resume reload the list, as
        // returning from the form would.
        settings.pause();

        NewFilterActivity form = Robolectric.buildActivity(NewFilterActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        ((CompoundLetterView) form.findViewById(R.id.from))
                .addRecipient("bob@pelraro.ru", "bob@pelraro.ru");
        // Move-to opens a folder dialog fragment; idling the looper commits it so
        // findFragmentByTag can see it.
        form.findViewById(R.id.moveTo).performClick();
        ShadowLooper.idleMainLooper();
        ListView folders = (ListView) views(((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG"))
                .getDialog().getWindow().getDecorView(), v -> v instanceof ListView).get(0);
        // Clicks the row whose adapter folder is named Work; the loop checks every row and does
        // not stop after the match.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Work".equals(((MailFoldersAdapter) folders.getAdapter()).getFolder(i).getName())) {
                folders.performItemClick(null, i, 0);
            }
        }
        // Add is again the second action, and the toast is read only after the form has finished.
        action(form, 1).performClick();
        StandInServer.await(form::isFinishing);
        assertEquals(app.getString(R.string.filter_has_been_added), ShadowToast.getTextOfLatestToast());

        settings.resume();
        // The list view was looked up before the form opened and is the same view after resume, so
        // its rows can be awaited here.
        StandInServer.await(() -> list.getChildCount() > 0);
        // Creating writes nothing locally: the row comes from the stand-in through FilterSyncCommand.
        assertEquals("bob@pelraro.ru", ((TextView) list.getChildAt(0).findViewById(R.id.filter)).getText().toString());
        // The action column shows the chosen move as text, here Move to Work.
        assertEquals("Move to Work", ((TextView) list.getChildAt(0).findViewById(R.id.action)).getText().toString());

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // Idling shows the delete confirmation fragment under FiltersFragment's tag before its OK
        // button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragment) settings.get().getSupportFragmentManager()
                .findFragmentByTag(FiltersFragment.TAG_DELETE_FILTER_DIALOG)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter must drop to zero items before the success toast is read.
        StandInServer.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(app.getString(R.string.delete_filter_status_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A filter with no sender condition: Add stays disabled and a click starts no create dialog. */
    @Test
    public void formWithNoSenderSendsNothing() throws Exception {
        NewFilterActivity form = Robolectric.buildActivity(NewFilterActivity.class,
                new Intent(app.getString(R.string.action_add_filter))).setup().get();
        NewFilterFragment fragment = (NewFilterFragment) form.getSupportFragmentManager().getFragments().get(0);
        // Hands the fragment a folder result, as a folder pick would, with id 0 and name Inbox, so
        // only the sender condition is missing.
        fragment.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("folderId", 0L).putExtra("folderName", "Inbox"));
        View add = action(form, 1);
        assertFalse(add.isEnabled());
        add.performClick();
        ShadowLooper.idleMainLooper();
        // The form fragment is still the only fragment, so no create dialog was added.
        assertEquals(1, form.getSupportFragmentManager().getFragments().size());
    }

    /** Editing a filter that is no longer stored: the form says it can't be loaded. */
    @Test
    public void editingAMissingFilterSaysSo() throws Exception {
        // Opens the form in edit mode for id 404, which the seeded server holds no filter for,
        // since setUp seeds only an account and a folder.
        Robolectric.buildActivity(NewFilterActivity.class, new Intent(app.getString(R.string.action_edit_filter))
                .putExtra("filter_id", "404")).setup();
        StandInServer.await(() -> app.getString(R.string.unable_to_load_filter).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the index-th action-bar view, counting views tagged with ActionBar.Action in
     * depth-first order; an index past the count throws from List.get.
     */
    private static View action(FragmentActivity activity, int index) {
        return views(activity.findViewById(R.id.action_bar), v -> v.getTag() instanceof ActionBar.Action).get(index);
    }

    /**
     * Collects v and every matching descendant, parent before children and in child order; a view
     * that is not a ViewGroup ends the loop at once.
     */
    private static List<View> views(View v, Predicate<View> which) {
        List<View> out = new ArrayList<>();
        if (which.test(v)) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) v).getChildAt(i), which));
        }
        return out;
    }
}
