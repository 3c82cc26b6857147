package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailapp.FoldersSettingsActivity;
import ru.pelraro.pulltorefresh.PullToRefreshListView;
import ru.pelraro.ui.SlideStackActivity;

/** Job 23: folder settings create, rename and delete folders; a protected folder opens with its password. */
@RunWith(RobolectricTestRunner.class)
public class FoldersJobTest extends StandInTest {

    /**
     * Account that the first test seeds and signs in alongside alice.
     */
    private static final String FRANK = "frank@my.com";
    /**
     * Controller kept so the second test can drive the mailbox through pause, stop, restart, start
     * and resume.
     */
    private ActivityController<SlideStackActivity> mailbox;

    @Before
    public void setUp() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        mailbox = Robolectric.buildActivity(SlideStackActivity.class).setup();
        // Runs the work that setup posted to the main looper before each test begins.
        ShadowLooper.idleMainLooper();
    }

    /** Settings → Folders → the account chooser, where only my.com accounts can be picked → the folder settings for it. */
    @Test
    public void createsRenamesAndDeletesAFolder() throws Exception {
        server.seed("account | " + FRANK + " | frank-pass | Frank | Hill", "folder | " + FRANK + " | Work |");
        StandInServer.signInMyCom(app, server, FRANK);
        ChooseAccountActivity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, openSetting("folders_settings")).setup().get();
        ListView accounts = chooser.findViewById(R.id.listView);
        // Measuring and laying out the list at 480 by 800 makes it create the row views that
        // getChildAt reads next.
        accounts.measure(0, 0);
        accounts.layout(0, 0, 480, 800);
        TextView alice = accounts.getChildAt(0).findViewById(R.id.name), frank = accounts.getChildAt(1).findViewById(R.id.name);
        // Row 0 is alice, disabled because only my.com accounts can be picked; row 1 is frank,
        // shown and enabled.
        assertEquals(List.of("alice@pelraro.ru", false, FRANK, true), List.of(alice.getText().toString(), alice.isEnabled(),
                frank.getText().toString(), frank.isShown() && frank.isEnabled()));
        accounts.performItemClick(accounts.getChildAt(1), 1, 1);
        FoldersSettingsActivity activity = Robolectric.buildActivity(FoldersSettingsActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        StandInServer.await(() -> list.getChildCount() > 0);
        // Work, seeded in this test, comes after the five folders the account starts with.
        assertEquals(List.of("Inbox", "Sent", "Drafts", "Spam", "Trash", "Work"), names(list));

        actions(activity.findViewById(R.id.action_bar)).get(1).performClick();
        // An empty name is refused with a toast, and the next answer again waits for a dialog
        // under the create key.
        answer(activity, FolderSettingsFragment.CREATE_FOLDER_DIALOG_KEY, "");
        assertEquals(app.getString(R.string.folder_need_input_name), ShadowToast.getTextOfLatestToast());
        answer(activity, FolderSettingsFragment.CREATE_FOLDER_DIALOG_KEY, "work");
        // The name check ignores case: work clashes with the existing Work, and the toast quotes
        // the typed name.
        assertEquals(app.getString(R.string.folder_name_conflict, "work"), ShadowToast.getTextOfLatestToast());
        answer(activity, FolderSettingsFragment.CREATE_FOLDER_DIALOG_KEY, "Trips");
        StandInServer.await(() -> names(list).contains("Trips"));
        // Comparing the whole list with server.folders checks both the order and that nothing else
        // changed.
        assertEquals(names(list), server.folders(FRANK));

        row(list, "Trips").findViewById(R.id.edit).performClick();
        // Edit and delete both open a dialog under FOLDER_NAME_DIALOG_TAG; for a rename the new
        // name is typed into it.
        answer(activity, FolderSettingsFragment.FOLDER_NAME_DIALOG_TAG, "Travel");
        StandInServer.await(() -> names(list).contains("Travel"));
        assertEquals(names(list), server.folders(FRANK));

        row(list, "Travel").findViewById(R.id.delete).performClick();
        // Null text leaves the delete dialog untouched and only confirms it.
        answer(activity, FolderSettingsFragment.FOLDER_NAME_DIALOG_TAG, null);
        StandInServer.await(() -> !names(list).contains("Travel"));
        assertEquals(names(list), server.folders(FRANK));
        assertEquals(app.getString(R.string.delete_folder_status_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProtectedFolderOpensWithItsPasswordAndLocksAgain() throws Exception {
        SlideStackActivity activity = mailbox.get();
        ListView folders = activity.findViewById(R.id.folder_list);
        // Tapped while the inbox may still load (see CommonDataManager.setFolderId).
        openFolder(folders, "Private");
        answer(activity, "FolderPassword", "wrong");
        // Any toast is awaited first, then checked to be the login error for the wrong password.
        StandInServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.folder_login_error), ShadowToast.getTextOfLatestToast());
        answer(activity, "FolderPassword", "alice-pass");
        ListView mails = ((PullToRefreshListView) activity.findViewById(R.id.mail_list)).getRefreshableView();
        // After the right password the folder's mail loads, with Your statement as the first row's
        // subject.
        StandInServer.await(() -> "Your statement".equals(firstSubject(mails)));
        assertEquals("Your statement", firstSubject(mails));

        // Back from the background the app drops its folder logins and sends FolderLogoutCommand.
        mailbox.pause().stop().restart().start().resume();
        // Opening Work first means Private is chosen again from another folder, so the password
        // dialog under FolderPassword is looked for anew.
        openFolder(folders, "Work");
        openFolder(folders, "Private");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FolderPassword"));
    }

    private static String firstSubject(ListView list) {
        // Null when the list has no rows yet or the first row has no subject view.
        View subject = list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.subject) : null;
        return subject == null ? null : ((TextView) subject).getText().toString();
    }

    /** Types the text (if any) into the dialog under the tag and presses OK. */
    private static void answer(FragmentActivity activity, String tag, String text) throws Exception {
        // The dialog fragment may not be added yet, so its tag is awaited before it is used.
        StandInServer.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (text != null) {
            ((TextView) d.getDialog().findViewById(R.id.text)).setText(text);
        }
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted before the caller checks toasts or lists.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first list of views tagged ActionBar.Action, parent before children; index 1 is the
     * create-folder button used above.
     */
    private static List<View> actions(View v) {
        List<View> out = new ArrayList<>();
        if (v.getTag() instanceof ActionBar.Action) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(actions(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Reads the names of the row views on screen only, so rows scrolled out of view are not
     * included.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return out;
    }

    /**
     * The name must be among names(list); otherwise indexOf gives -1 and no row view is found.
     */
    private static View row(ListView list, String name) {
        return list.getChildAt(names(list).indexOf(name));
    }
}
