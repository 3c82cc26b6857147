package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.my.mail.R;

import mailserver.MailServer;
import ru.pelraro.MailApplication;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.ctrl.dialogs.NameEditDialog;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

/** Jobs 17 and 18: the account's name and avatar are changed on the server; all other sessions are ended. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobTest extends StandInTest {

    private static final String LOGIN = "alice@pelraro.ru";
    @Before
    public void setUp() throws Exception {
        StandInServer.signIn(app, LOGIN, "alice-pass");
    }

    private static Fragment open(Class<? extends FragmentActivity> screen) {
        FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Shows the dialog for the fragment as the screen does, then presses OK. */
    private static void confirm(DialogFragment dialog, Fragment target, int requestCode, String text) {
        dialog.setTargetFragment(target, requestCode);
        dialog.show(target.getFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        if (text != null) {
            ((EditText) shown.findViewById(R.id.text)).setText(text);
        }
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int avatarStatus() throws Exception {
        String url = AvatarUrlCreator.createAvatarUrl(app, LOGIN, null, AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void nameAndAvatarAreChangedOnTheServer() throws Exception {
        Fragment screen = open(AccountAvatarAndNameActivity.class);
        confirm(NameEditDialog.newInstance(R.string.first_name_title, LOGIN, "Alice", new NameValidator(app)), screen, AccountAvatarAndNameFragment.FIRST_NAME_REQUEST_CODE, " ");
        assertEquals(app.getString(R.string.bh), ShadowToast.getTextOfLatestToast());
        confirm(NameEditDialog.newInstance(R.string.first_name_title, LOGIN, "Alice", new NameValidator(app)), screen, AccountAvatarAndNameFragment.FIRST_NAME_REQUEST_CODE, "Alicia");
        StandInServer.await(() -> server.name(LOGIN).equals("Alicia Smith"));
        assertEquals("Alicia Smith", server.name(LOGIN));

        assertEquals(404, avatarStatus());
        File photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        screen.onActivityResult(0x0d, -1, new Intent().putExtra("extra_item_click_action", ChoosePhotoActions.GALLERY)
                .putExtra(ProfileActionsDialog.PROFILE_EXTRA_KEY, ((MailApplication) app).getDataManager().getAccount(LOGIN)));
        HashSet<String> files = new HashSet<>();
        files.add(photo.getPath());
        screen.onActivityResult(AccountAvatarAndNameFragment.GALLERY_REQUEST_CODE, -1, new Intent().putExtra("EXT_FILE_SET", files));
        StandInServer.await(() -> avatarStatus() == 200);
        assertEquals(200, avatarStatus());
    }

    @Test
    public void endingSessionsEndsTheAccountsOtherSessions() throws Exception {
        // bob becomes the current account, so ending alice's sessions asks for no new sign-in.
        StandInServer.signIn(app, "bob@pelraro.ru", "bob-pass");
        HttpURLConnection other = (HttpURLConnection) new URL("http://" + server.host() + "/cgi-bin/auth?Login=" + LOGIN + "&Password=alice-pass").openConnection();
        assertEquals(200, other.getResponseCode());
        assertEquals(2, server.sessions(LOGIN));
        AccountManager accounts = AccountManager.get(app);
        Account alice = new Account(LOGIN, "com.my.mail");
        assertNotNull(accounts.peekAuthToken(alice, "ru.pelraro.mpop.token"));
        confirm(TerminateSessionsDialog.newInstance(LOGIN), open(SecuritySettingsActivity.class), 432, null);
        StandInServer.await(() -> accounts.peekAuthToken(alice, "ru.pelraro.mpop.token") == null);
        assertEquals(1, server.sessions(LOGIN));
    }
}
