/*
 * Drives the account-name, avatar and session-ending settings screens under Robolectric and checks
 * each change on the server's side. setUp seeds one account and signs it in. row opens a settings
 * screen once per activity type, keeps it in screen, and lays out its list to find one account's
 * row. answer fills and confirms whatever dialog the last click showed. Each test goes click,
 * answer, then polls with StandInServer.await until the server or AccountManager shows the result.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.my.mail.R;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

/** Jobs 17 and 18, from their settings entries: a my.com account's name and avatar are changed on the server; its other sessions are ended. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobTest extends StandInTest {

    /**
     * Used in the seed line, the sign-in, the avatar URL and the session counts, so all of them
     * refer to the same account.
     */
    private static final String LOGIN = "frank@my.com";
    /**
     * Activity last opened by row, kept between calls so later lookups see the state earlier
     * clicks left. It is replaced when another activity type is asked for. It is null until the
     * first row call and starts over in each test, since JUnit makes a new instance per test
     * method.
     */
    private FragmentActivity screen;

    /** A my.com account: only these may change their name and photo or end their sessions. */
    @Before
    public void setUp() throws Exception {
        // Seed fields are login, password, first name and last name; the test expects server.name
        // to join the two names with a space.
        server.seed("account | " + LOGIN + " | frank-pass | Frank | Hill");
        StandInServer.signInMyCom(app, server, LOGIN);
    }

    /** Opens the settings entry's screen; returns the row of the account in its list. */
    private View row(String key, Class<? extends FragmentActivity> type, String login) {
        // A new activity is built only when none is open or the open one is of another type; on
        // reuse the key argument is ignored.
        if (screen == null || !type.isInstance(screen)) {
            screen = Robolectric.buildActivity(type, openSetting(key)).setup().get();
            // Runs what setup posted to the main looper before the list is read.
            ShadowLooper.idleMainLooper();
        }
        ListView list = screen.findViewById(R.id.accounts_list);
        // ListView makes child views only during layout, so without measure and layout
        // getChildCount stays zero; only rows that fit in the 480x800 area can be found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Matches rows on the exact text of their account_email view; rows without that view are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View email = list.getChildAt(i).findViewById(R.id.account_email);
            if (email != null && login.equals(((TextView) email).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // No row has that login, so the test fails with the login as the message.
        throw new AssertionError(login);
    }

    /** Types the text (if any) into the dialog that shows and presses OK. */
    private static void answer(String text) {
        // Idles first, so the dialog posted by the previous click is showing before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null is for a plain confirmation: nothing is typed, only OK is pressed.
        if (text != null) {
            ((EditText) shown.findViewById(R.id.text)).setText(text);
        }
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted, so callers can check toasts or start polling right
        // after.
        ShadowLooper.idleMainLooper();
    }

    /**
     * HTTP status of the account's 90x90 avatar URL: 404 before an upload, and the test waits for
     * 200 after one.
     */
    private int avatarStatus() throws Exception {
        String url = AvatarUrlCreator.createAvatarUrl(app, LOGIN, null, AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void nameAndAvatarAreChangedOnTheServer() throws Exception {
        assertNotNull(((ImageView) row("account_avatar_name", AccountAvatarAndNameActivity.class, LOGIN).findViewById(R.id.account_first_name_icon)).getDrawable());
        // Each click looks the row up again through row, which reuses the open screen but redoes
        // layout, so the clicked view is the one now shown.
        click(row("account_avatar_name", AccountAvatarAndNameActivity.class, LOGIN).findViewById(R.id.account_first_name_icon));
        // A blank name is answered with the bh toast instead of a change.
        answer(" ");
        assertEquals(app.getString(R.string.bh), ShadowToast.getTextOfLatestToast());
        click(row("account_avatar_name", AccountAvatarAndNameActivity.class, LOGIN).findViewById(R.id.account_first_name_icon));
        answer("Francis");
        // Only the first name is replaced; the last name from the seed stays in what server.name
        // returns.
        StandInServer.await(() -> server.name(LOGIN).equals("Francis Hill"));
        assertEquals("Francis Hill", server.name(LOGIN));

        // The new account has no avatar yet.
        assertEquals(404, avatarStatus());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A new TYPE_INT_RGB image is all zero pixels, so this writes a plain black 200x200 PNG
        // for upload.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        click(row("account_avatar_name", AccountAvatarAndNameActivity.class, LOGIN).findViewById(R.id.account_avatar));
        choose(R.string.gallery_folders_title);
        // The screen reads the picked paths from EXT_FILE_SET in its result; HashSet is
        // Serializable, so putExtra can carry it.
        HashSet<String> files = new HashSet<>();
        files.add(photo.getPath());
        // Takes the intent the screen started for a result and answers it with RESULT_OK, as a
        // finished picker would.
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("EXT_FILE_SET", files));
        // The upload shows as the avatar URL going from 404 to 200.
        StandInServer.await(() -> avatarStatus() == 200);
        assertEquals(200, avatarStatus());
    }

    @Test
    public void endingSessionsEndsTheAccountsOtherSessions() throws Exception {
        // bob becomes the current account, so ending frank's sessions asks for no new sign-in.
        StandInServer.signIn(app, "bob@pelraro.ru", "bob-pass");
        // Opens a second session for the seeded account straight through the auth endpoint,
        // besides the one the app holds, so the server counts two.
        HttpURLConnection other = (HttpURLConnection) new URL("http://" + server.host() + "/cgi-bin/auth?Login=" + LOGIN + "&Password=frank-pass").openConnection();
        assertEquals(200, other.getResponseCode());
        assertEquals(2, server.sessions(LOGIN));
        AccountManager accounts = AccountManager.get(app);
        Account frank = new Account(LOGIN, "com.my.mail");
        // The app's session token for the seeded account; its removal is how the ending of
        // sessions shows on the device.
        assertNotNull(accounts.peekAuthToken(frank, "ru.pelraro.mpop.token"));
        // The terminate link is disabled on the other account's row and enabled on the seeded one.
        assertFalse(row("security", SecuritySettingsActivity.class, "bob@pelraro.ru").findViewById(R.id.terminate_text).isEnabled());
        View link = row("security", SecuritySettingsActivity.class, LOGIN);
        assertTrue(link.findViewById(R.id.terminate_text).isEnabled());
        click(link.findViewById(R.id.terminate_sessions));
        // The confirmation needs no text, so answer gets null.
        answer(null);
        // After confirming, the stored token is cleared and the server is left with one of the two
        // sessions.
        StandInServer.await(() -> accounts.peekAuthToken(frank, "ru.pelraro.mpop.token") == null);
        assertEquals(1, server.sessions(LOGIN));
    }
}
