/*
 * Logs out through the folder list of SlideStackActivity and checks the result on each side. It
 * checks the action of the started intent, the local account table, the server's session count and
 * where the splash screen goes next. The main looper is idled after each UI step so posted work
 * runs, and the slower clean-up is polled with StandInServer.await.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.my.mail.R;

import mailserver.MailServer;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.adapter.FolderSectionAdapter.FolderMenuItem;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.ui.SlideStackActivity;

/** Job 29: log out from the folder list; the account's data goes and the start screen shows sign-in again. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest extends StandInTest {

    @Test
    public void logoutRemovesTheAccountDataAndShowsSignInAgain() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        // The sign-in opened one session; logout must bring it to zero.
        assertEquals(1, server.sessions("alice@pelraro.ru"));
        SlideStackActivity mailbox = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // Lets the folder list fill before its adapter is walked.
        ShadowLooper.idleMainLooper();
        ListView folders = (ListView) mailbox.findViewById(R.id.folder_list);
        // Clicks each row whose item is a FolderMenuItem; the confirm dialog is then found by its
        // ExitDialog tag.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i) instanceof FolderMenuItem) {
                folders.performItemClick(null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) mailbox.getSupportFragmentManager().findFragmentByTag("ExitDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Logout hands over to the splash screen with an intent carrying the logout action,
        // replayed below into a new SplashScreenActivity.
        Intent splash = shadowOf(mailbox).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", splash.getAction());
        // The whole local account table must become empty, not only lose this row.
        StandInServer.await(() -> MailContentProvider.getAccountDao(app).countOf() == 0);
        assertNull(MailContentProvider.getAccountDao(app).queryForId("alice@pelraro.ru"));
        StandInServer.await(() -> server.sessions("alice@pelraro.ru") == 0);
        assertEquals(0, server.sessions("alice@pelraro.ru"));
        // With no account left, the splash screen must send the user to the service chooser.
        // resolveActivity maps the started intent to its class whether it names the class or only
        // an action.
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(EmailServiceChooserActivity.class.getName(), app.getPackageManager()
                .resolveActivity(shadowOf(again).getNextStartedActivity(), 0).activityInfo.name);
    }
}
