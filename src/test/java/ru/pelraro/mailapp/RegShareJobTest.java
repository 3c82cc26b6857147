/*
 * Robolectric tests of signing up a new account and of the share screen that follows, which
 * invites the phone's contacts through StandInServer. Each test first registers the Contacts
 * provider under the contacts authority and binds the authenticator. The full test walks from
 * splash screen to chooser, sign-up form, text-message confirmation and share screen, passing each
 * started intent on to the next activity. Native graphics mode decodes the generated PNG into a
 * real bitmap for the avatar. The chooser helper needs the share field set first and lays out the
 * contact list so its rows exist as views.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.QueryProvider;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.SystemAccountManager;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

/** Job 27: after sign-up the share screen invites the phone's contacts by e-mail and by SMS through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SystemAccountManager.class)
public class RegShareJobTest extends StandInTest {

    /**
     * The share screen that the chooser helper taps; each test that calls the helper sets it
     * first.
     */
    private Activity share;

    @Before
    public void setUp() throws Exception {
        // Registers the contacts provider under ContactsContract.AUTHORITY, so the contact queries
        // of the share chooser reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        SystemAccountManager.bind();
    }

    /** From the chooser's my.com dialog, "sign up": the my.com form with a photo, the SMS code, signed in as SMS with the photo as
     * avatar; the share screen invites from it. */
    @Test
    public void aMyComSignUpEndsOnTheShareScreenWhichInvitesByMailAndBySms() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen starts the service chooser for a result only after the main looper
        // runs.
        ShadowLooper.idleMainLooper();
        Activity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class, shadowOf(splash).getNextStartedActivityForResult().intent)
                .setup().get();
        click(chooser.findViewById(R.id.button_my_com));
        // Picks the sign-up row in the action list that the button opened.
        choose(R.string.sign_up);
        Intent next = shadowOf(chooser).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        ((TextView) form.findViewById(R.id.first_name)).setText("Dan");
        ((TextView) form.findViewById(R.id.last_name)).setText("Brown");
        ((TextView) form.findViewById(R.id.email)).setText("dan.brown");
        File photo = new File(app.getCacheDir(), "photo.png");
        // Writes a real 200x200 PNG so the form has an image file to shrink and show.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        click(form.findViewById(R.id.add_account_avatar));
        choose(R.string.gallery_folders_title);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        // Returns the picked path in a HashSet under EXT_FILE_SET, the form the gallery's result
        // takes here.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("EXT_FILE_SET", new HashSet<>(List.of(photo.getPath()))));
        ImageView avatar = form.findViewById(R.id.account_avatar);
        // The photo is shrunk in the background, so the test waits until the avatar view has a
        // drawable.
        StandInServer.await(() -> avatar.getDrawable() != null);
        click(form.findViewById(R.id.next));
        // The confirmation screen starts only after the server answers the sign-up.
        StandInServer.await(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        next = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmationMyComActivity.class.getName(), next.getComponent().getClassName());
        Activity confirm = Robolectric.buildActivity(ConfirmationMyComActivity.class, next).setup().get();
        ((TextView) confirm.findViewById(R.id.phone_number)).setText("79161234567");
        // The first press sends the phone number, and the code field then shows.
        click(confirm.findViewById(R.id.reg_confirm_button));
        StandInServer.await(() -> confirm.findViewById(R.id.reg_code).isShown());
        ((TextView) confirm.findViewById(R.id.code)).setText(server.code("79161234567"));
        // The second press submits the code that the server sent to that number.
        click(confirm.findViewById(R.id.reg_confirm_button));
        StandInServer.await(() -> shadowOf(confirm).peekNextStartedActivityForResult() != null);
        Account account = new Account("dan.brown@my.com", "com.my.mail");
        // Confirming by code leaves the account signed in with type SMS.
        assertEquals("SMS", AccountManager.get(app).getUserData(account, "type"));
        String url = AvatarUrlCreator.createAvatarUrl(app, account.name, null, AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
        // The avatar URL answering 200 shows that the chosen photo was uploaded.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertEquals(1, server.sessions(account.name)); // the session the sign-up gave, with no second sign-in
        next = shadowOf(confirm).getNextStartedActivityForResult().intent;
        share = Robolectric.buildActivity(RegShareActivity.class, next).setup().get();

        // Opens the mail chooser; the one e-mail contact is sent the invitation on send.
        Activity invite = chooser(R.id.share_mail_btn);
        click(invite.findViewById(R.id.send_btn));
        StandInServer.await(invite::isFinishing);
        assertTrue(invite.isFinishing());
        // The invitation arrives in the contact's inbox ahead of that inbox's Welcome message.
        assertEquals(List.of("Dan invites you", "Welcome"), server.mails("bob@pelraro.ru", "Inbox"));

        invite = chooser(R.id.share_sms_btn);
        click(invite.findViewById(R.id.send_btn));
        StandInServer.await(invite::isFinishing);
        // The server records the invitation text under the number in the form the provider lists
        // it, with spaces and a dash.
        assertEquals("share_my_address from dan.brown@my.com", server.code("+7 916 123-45-67"));
        shadowOf(confirm).receiveResult(next, Activity.RESULT_CANCELED, null);
        // Even when the share screen is cancelled, the confirmation screen ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    /** The form turns while the picked photo is still being shrunk: the old form's late result is dropped and the new form works. */
    @Test
    public void turningTheFormWhileThePhotoShrinksKeepsTheForm() throws Exception {
        ActivityController<RegistrationActivity> screen = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(app, RegistrationActivity.class).putExtra(Authenticator.REGISTER_NEW_MYCOM_ACCOUNT, true)).setup();
        File photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        click(screen.get().findViewById(R.id.add_account_avatar));
        choose(R.string.gallery_folders_title);
        Intent gallery = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("EXT_FILE_SET", new HashSet<>(List.of(photo.getPath()))));
        // Recreates the form while the photo from the gallery result is still being shrunk.
        Activity form = screen.recreate().get();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no AsyncTask is running, so the old form's shrink has ended; idling the
        // looper then runs whatever it posted.
        StandInServer.await(() -> tasks.getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
        // The test passes if the new form still reacts to a tap without an exception.
        click(form.findViewById(R.id.add_account_avatar));
    }

    @Test
    public void nothingChosenSendsNothing() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        // Built with no intent, for the account that is already signed in.
        share = Robolectric.buildActivity(RegShareActivity.class).setup().get();
        Activity chooser = chooser(R.id.share_sms_btn);
        ((ListView) chooser.findViewById(R.id.contacts_list)).getChildAt(0).performClick();
        click(chooser.findViewById(R.id.send_btn));
        assertEquals(app.getString(R.string.reg_share_chooser_empty_error), ShadowToast.getTextOfLatestToast());
        // No code recorded for the contact's number means no text message reached the server.
        assertNull(server.code("+7 916 123-45-67"));
    }

    /** Taps the share screen's button and opens the chooser it starts, with the phone's contacts loaded. */
    private Activity chooser(int button) throws Exception {
        click(share.findViewById(button));
        Activity chooser = Robolectric.buildActivity(RegShareEmailActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        ListView list = chooser.findViewById(R.id.contacts_list);
        // Waits for more than one row, so the contacts have loaded.
        StandInServer.await(() -> list.getAdapter().getCount() > 1);
        list.measure(0, 0);
        // A ListView creates its child rows only after measure and layout; without them getChildAt
        // returns null.
        list.layout(0, 0, 480, 800);
        return chooser;
    }

    /** The phone's contacts (Robolectric has no contacts provider): one e-mail address and one phone number. */
    public static class Contacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // The values are positional (id, name, then address or number), so they line up only
            // with a three-column projection; e-mail queries get the e-mail row and all others the
            // phone row.
            c.addRow(uri.getPath().contains("emails") ? new Object[] {1, "Bob Jones", "bob@pelraro.ru"}
                    : new Object[] {2, "Dan Brown", "+7 916 123-45-67"});
            return c;
        }
    }
}
