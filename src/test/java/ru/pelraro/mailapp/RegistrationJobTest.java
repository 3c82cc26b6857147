/*
 * Runs the sign-up and confirmation screens against a server started for each test. Each outcome
 * is checked both in AccountManager and by signing in again over HTTP. The data field describes
 * the account being made: open passes it with a confirmation action to ConfirmationMailRuActivity,
 * and assertSignedIn later logs in with its email and the same password. Results arrive later, so
 * waitFor idles the main looper and sleeps until a condition holds. read turns the server's
 * captcha bitmaps into digit strings by sampling pixels against DIGITS.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import mailserver.MailServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.StandInServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.request.CaptchaRequest;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationJobTest {
    /** The stand-in's captcha digits: 3x5 cells of 8 pixels, a row of three bits per line. */
    private static final int[] DIGITS = {075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};

    /**
     * JUnit makes a new instance per test method, so setLogin and setRegistrationDomain in one
     * test leave the others alone. The password must stay equal to the one assertSignedIn sends.
     */
    private final AccountData data = new AccountData("Carol", "Brown", new GregorianCalendar(1990, 2, 4), 0, "carol.brown",
            "pelraro.ru", "Tulip7Sky");
    /**
     * The class does not extend StandInTest, so it starts and stops its own server around each
     * test.
     */
    private MailServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void secretQuestionConfirmationMakesTheMailboxAndSignsIn() throws Exception {
        Activity activity = open("confirmation_question_action");
        final ImageView image = (ImageView) activity.findViewById(R.id.reg_question_captcha_image);
        // The captcha picture loads later, and it must be present before read can take its digits.
        waitFor(() -> image.getDrawable() != null);
        ((TextView) activity.findViewById(R.id.question)).setText("First pet?");
        ((TextView) activity.findViewById(R.id.answer)).setText("Rex");
        ((TextView) activity.findViewById(R.id.reg_question_captcha)).setText(read(((BitmapDrawable) image.getDrawable()).getBitmap()));
        // Confirms with the question, the answer and the captcha read from the picture shown.
        assertTrue(activity.findViewById(R.id.reg_question_done).performClick());
        assertSignedIn(activity);
    }

    @Test
    public void phoneSignUpFromTheFormMakesTheMailboxAndSignsIn() throws Exception {
        Activity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((TextView) form.findViewById(R.id.first_name)).setText("Carol");
        ((TextView) form.findViewById(R.id.last_name)).setText("Brown");
        ((TextView) form.findViewById(R.id.email)).setText("carol.brown");
        ((TextView) form.findViewById(R.id.password)).setText("Tulip7Sky");
        ((CheckBox) form.findViewById(R.id.user_agreement)).setChecked(true);
        // The form starts the confirmation screen some time after its own checks, so the start is
        // polled for.
        assertTrue(form.findViewById(R.id.next).performClick());
        waitFor(() -> Shadows.shadowOf(form).peekNextStartedActivity() != null);
        // Changes only the test's data, which assertSignedIn reads for the address; the form's own
        // data already went into the confirmation intent.
        data.setRegistrationDomain("mail.example");
        Intent confirmation = Shadows.shadowOf(form).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(ConfirmationMailRuActivity.class, confirmation).setup().get();
        ((TextView) activity.findViewById(R.id.phone_number)).setText("79161234567");
        // The first click asks for an SMS code, and the code field shows once that succeeds.
        assertTrue(activity.findViewById(R.id.reg_confirm_button).performClick());
        final View code = activity.findViewById(R.id.reg_code);
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        ((TextView) activity.findViewById(R.id.code)).setText("000000");
        // A wrong code gives this toast and leaves the screen open.
        assertTrue(activity.findViewById(R.id.reg_confirm_button).performClick());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please check the Code from SMS field", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ((TextView) activity.findViewById(R.id.code)).setText(server.code("79161234567"));
        // server.code gives the code the server sent to this number.
        assertTrue(activity.findViewById(R.id.reg_confirm_button).performClick());
        assertSignedIn(activity);
        // Hands the confirmation's OK back to the form, which then finishes.
        Shadows.shadowOf(form).receiveResult(confirmation, Activity.RESULT_OK, null);
        assertTrue(form.isFinishing());
    }

    /** The stand-in answers a third wrong SMS code with 449: a captcha shows; a wrong one brings a new picture, the right one signs in. */
    @Test
    public void aThirdWrongCodeAsksForTheCaptchaAndTheRightOneSignsIn() throws Exception {
        Activity activity = open("confirmation_code_action");
        ((TextView) activity.findViewById(R.id.phone_number)).setText("79161234567");
        final View confirm = activity.findViewById(R.id.reg_confirm_button);
        assertTrue(confirm.performClick());
        final View code = activity.findViewById(R.id.reg_code);
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        ((TextView) activity.findViewById(R.id.code)).setText("000000");
        // Two wrong codes each add one toast; n is copied into a final local so the lambda can use
        // it.
        for (int toasts = 1; toasts <= 2; toasts++) {
            final int n = toasts;
            confirm.performClick();
            waitFor(() -> ShadowToast.shownToastCount() == n);
        }
        final ImageView image = (ImageView) activity.findViewById(R.id.block_capcha);
        // The third wrong code brings up the captcha picture in block_capcha.
        confirm.performClick();
        waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        final Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        TextView captcha = (TextView) activity.findViewById(R.id.capcha_code);
        // A leading 1 makes the answer wrong while keeping the picture's digits. The new picture
        // shows up as a different Bitmap object.
        captcha.setText("1" + read(first));
        confirm.performClick();
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first);
        assertFalse(activity.isFinishing());
        ((TextView) activity.findViewById(R.id.code)).setText(server.code("79161234567"));
        // The real code, plus the digits of the picture now shown, completes the confirmation.
        captcha.setText(read(((BitmapDrawable) image.getDrawable()).getBitmap()));
        confirm.performClick();
        assertSignedIn(activity);
    }

    /** CaptchaRequest takes its host from the captcha setting: the stand-in's picture of four digits, kept by its cookie. */
    @Test
    public void captchaRequestGetsThePictureFromTheCaptchaHost() {
        CaptchaRequest request = new CaptchaRequest(new PreferenceUriBuilder(RuntimeEnvironment.getApplication(), "captcha",
                R.string.captcha_scheme, R.string.captcha_host));
        request.executeRequest();
        // Four digits read means all four slots matched an entry in DIGITS; the server keeps the
        // code under the request's cookie, so both must agree.
        assertEquals(4, read(request.getCaptcha()).length());
        assertEquals(read(request.getCaptcha()), server.code(request.getMrcuCookie()));
    }

    /** An outside (Google) user with no mailbox here is sent to DoRegistrationActivity, which makes the mailbox; sign-in then goes on. */
    @Test
    public void anOutsideAccountFinishesSignUpAndSignsIn() throws Exception {
        // Goes through the server's OAuth endpoints by hand: auth gives a code, the token call
        // trades it for a refresh token, and login then sends that token as the credential.
        String host = "http://" + server.host() + "/o/oauth2/";
        String code = new JSONObject(get(host + "auth?login=carol@gmail.com&password=carol-pass")).getString("code");
        String refresh = new JSONObject(get(host + "token?grant_type=authorization_code&code=" + code)).getString("refresh_token");
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        ((LoginFragment) form.getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT"))
                .login("carol@gmail.com", refresh, Authenticator.Type.OAUTH);
        // With no mailbox for the account, login starts the finishing screen for a result instead
        // of closing.
        waitFor(() -> Shadows.shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent finish = Shadows.shadowOf(form).getNextStartedActivityForResult().intent;
        Activity activity = Robolectric.buildActivity(DoRegistrationActivity.class, finish).setup().get();
        // The first name comes filled in from the outside account.
        assertEquals("Carol", ((TextView) activity.findViewById(R.id.doreg_first_name)).getText().toString());
        TextView last = (TextView) activity.findViewById(R.id.doreg_last_name);
        // An empty last name makes the form's check fail on the first click.
        last.setText("");
        View done = activity.findViewById(R.id.doreg_done);
        // Done stays disabled until the agreement box is checked.
        assertFalse(done.isEnabled());
        ((CheckBox) activity.findViewById(R.id.doreg_agreement)).setChecked(true);
        assertTrue(done.performClick());
        // The error shows on the last-name field itself, and the screen stays open.
        assertEquals(activity.getString(R.string.bk), String.valueOf(last.getError()));
        last.setText("Green");
        assertTrue(done.performClick());
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // The server now holds the names typed on this screen.
        assertEquals("Carol Green", server.name("carol@gmail.com"));
        // Handing the OK back lets the login go on, finish and add the account.
        Shadows.shadowOf(form).receiveResult(finish, Activity.RESULT_OK, null);
        waitFor(form::isFinishing);
        assertTrue(Arrays.asList(AccountManager.get(form).getAccountsByType("com.my.mail"))
                .contains(new Account("carol@gmail.com", "com.my.mail")));
    }

    @Test
    public void aTakenLoginGoesBackToTheFormWithItsError() throws Exception {
        // A login the server already has, so the confirmation request fails.
        data.setLogin("alice");
        Activity activity = open("confirmation_code_action");
        ((TextView) activity.findViewById(R.id.phone_number)).setText("79161234567");
        assertTrue(activity.findViewById(R.id.reg_confirm_button).performClick());
        // The screen closes with RESULT_CANCELED and puts the errors in its result under
        // errorlist.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
        List<?> errors = (List<?>) Shadows.shadowOf(activity).getResultIntent().getSerializableExtra("errorlist");
        // One error: the login field, marked EXISTS.
        assertEquals(1, errors.size());
        assertEquals(ErrorStatus.EXISTS, ((ErrorValues) errors.get(0)).getErr());
        assertEquals("login", ((ErrorValues) errors.get(0)).getKey());
    }

    /** "Create a new mailbox" opens the domain form; a short password stops it with its message on screen. */
    @Test
    public void aShortPasswordShowsItsErrorOnTheForm() throws Exception {
        Activity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class).setup().get();
        assertTrue(chooser.findViewById(R.id.go_create_account).performClick());
        Intent next = Shadows.shadowOf(chooser).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        ((TextView) form.findViewById(R.id.first_name)).setText("Carol");
        ((TextView) form.findViewById(R.id.last_name)).setText("Brown");
        ((TextView) form.findViewById(R.id.email)).setText("carol.brown");
        ((TextView) form.findViewById(R.id.password)).setText("Tu7");
        // A three-character password is too short: the form shows its errors view with the bH
        // string.
        assertTrue(form.findViewById(R.id.next).performClick());
        assertTrue(form.findViewById(R.id.errors).isShown());
        assertEquals(form.getString(R.string.bH), ((TextView) form.findViewById(R.id.err_item)).getText().toString());
        // The form stops there and starts no further screen.
        assertTrue(Shadows.shadowOf(form).peekNextStartedActivityForResult() == null);
    }

    @Test
    public void theFormFlagsATakenAddressOnceThePasswordIsReached() throws Exception {
        // The seeded address uses the login typed below.
        server.seed("account | taken@mail.example | taken-pass | Tom | Taken");
        Activity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((TextView) form.findViewById(R.id.first_name)).setText("Tom");
        ((TextView) form.findViewById(R.id.last_name)).setText("Taken");
        ((TextView) form.findViewById(R.id.email)).setText("taken");
        // Moving focus to the password field starts the address check; the error row appears
        // later.
        assertTrue(form.findViewById(R.id.password).requestFocus());
        waitFor(() -> form.findViewById(R.id.err_item) != null);
        assertEquals(form.getString(R.string.email_exists), ((TextView) form.findViewById(R.id.err_item)).getText().toString());
    }

    /**
     * Builds the confirmation screen directly, skipping the form. The action picks which
     * confirmation it shows, and data is the account being made.
     */
    private Activity open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmationMailRuActivity.class)
                .putExtra("confirmation_action", action).putExtra("data", data);
        return Robolectric.buildActivity(ConfirmationMailRuActivity.class, intent).setup().get();
    }

    /** The screen closes with the new account added, and the stand-in lets it sign in with its password. */
    private void assertSignedIn(Activity activity) throws InterruptedException {
        // The screen must close with OK and the account must be in AccountManager under data's
        // email. An HTTP login with the same password must then succeed and give an mpop cookie.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(Arrays.asList(AccountManager.get(activity).getAccountsByType("com.my.mail"))
                .contains(new Account(data.getEmail(), "com.my.mail")));
        HttpsAuthorizeLoginRequest login = new HttpsAuthorizeLoginRequest(activity, new PreferenceUriBuilder(activity,
                "auth", R.string.auth_default_scheme, R.string.auth_default_host), data.getEmail(), "Tulip7Sky");
        login.executeRequest();
        assertEquals(Request.ResponseStatus.OK, login.getStatus());
        assertNotNull(login.getMpopCookie());
    }

    /**
     * Reads the whole body of a GET as UTF-8.
     */
    private static String get(String url) throws Exception {
        return new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
    }

    /**
     * Up to 300 rounds of idling the main looper and sleeping 50 ms, about 15 seconds. The
     * condition is checked before each round, so one already true returns at once. The last
     * assertTrue fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Reads the captcha picture as a person would. */
    private static String read(Bitmap b) {
        // Digit slots are 32 pixels apart after an 8-pixel margin: a 136-pixel-wide picture gives
        // (136 - 8) / 32 = 4 slots.
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < (b.getWidth() - 8) / 32; i++) {
            int bits = 0;
            // Samples the 15 cells row by row, three per row and 8 pixels apart, starting 12
            // pixels into the slot and 8 down. For cell 4 that is x = 12 + i * 32 + 8, y = 16. A
            // bit is the top bit of the blue byte, so it is 1 when blue is 128 or more.
            for (int cell = 0; cell < 15; cell++) {
                bits = bits << 1 | (b.getPixel(12 + i * 32 + cell % 3 * 8, 8 + cell / 3 * 8) & 0xff) >> 7;
            }
            // A slot whose bits match no entry adds nothing, so an unreadable digit shortens the
            // string instead of failing.
            for (int d = 0; d < 10; d++) {
                code.append(DIGITS[d] == bits ? String.valueOf(d) : "");
            }
        }
        return code.toString();
    }
}
