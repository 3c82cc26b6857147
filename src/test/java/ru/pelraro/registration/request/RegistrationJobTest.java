package ru.pelraro.registration.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.my.mail.R;

import java.util.GregorianCalendar;

import mailserver.MailServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.StandInServer;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.ui.AccountData;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {

    @Test
    public void secretQuestionSignUpMakesAMailboxThatSignsIn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MailServer server = StandInServer.start(ctx);
        try {
            AccountData data = new AccountData("Carol", "Brown", new GregorianCalendar(1990, 2, 4), 0, "carol.brown",
                    "pelraro.ru", "Tulip7Sky");
            CheckEmailCmd check = new CheckEmailCmd(data, ctx);
            check.executeRequest();
            assertEquals(Request.ResponseStatus.OK, check.getStatus());
            assertFalse(check.isEmailExist());

            GetCaptchaRequest captcha = new GetCaptchaRequest(ctx, 4);
            captcha.executeRequest();
            data.setCookie(captcha.getCookie());
            data.setSecretAttrs("First pet?", "Rex", null);
            data.setCode(server.code(captcha.getCookie().substring("mrcu=".length())));
            SecretRegistrationCmd reg = new SecretRegistrationCmd(data, ctx);
            reg.executeRequest();
            assertEquals(Request.ResponseStatus.OK, reg.getStatus());
            assertNotNull(reg.getCookie());

            HttpsAuthorizeLoginRequest login = new HttpsAuthorizeLoginRequest(ctx, new PreferenceUriBuilder(ctx, "auth",
                    R.string.auth_default_scheme, R.string.auth_default_host), data.getEmail(), "Tulip7Sky");
            login.executeRequest();
            assertEquals(Request.ResponseStatus.OK, login.getStatus());
            assertNotNull(login.getMpopCookie());
        } finally {
            server.stop();
        }
    }
}
