/*
 * Feeds each registration validator inputs that reach its error branches, plus one accepted value,
 * and compares the error text with strings from the app's resources. err turns a validation result
 * into its error text, or null when valid, and s resolves a resource id, so expected and actual
 * messages come from the same context.
 */
package ru.pelraro.registration.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * 65 letters; prefixes of 32 and 41 characters and the whole string serve as the length cases.
     */
    private static final String LONG = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklm";

    private String err(UserDataValidator v, String input) {
        UserDataValidator.Result r = v.getValidationResult(input);
        return r.isError() ? r.getErrorStr(ctx) : null;
    }

    private String s(int res) {
        return ctx.getString(res);
    }

    @Test
    public void email() {
        EmailValidator v = new EmailValidator(ctx);
        assertEquals(s(R.string.be), err(v, ""));
        assertEquals(s(R.string.bd), err(v, "abc"));
        assertEquals(s(R.string.bb), err(v, LONG.substring(0, 32)));
        assertEquals(s(R.string.aZ), err(v, "1abc"));
        assertEquals(s(R.string.ba), err(v, "abc_"));
        // Messages that list bad characters name them in order of appearance: two characters come
        // as the first, then R.string.d, then the last, here ! and @.
        assertEquals(s(R.string.bc) + " ! " + s(R.string.d) + " @", err(v, "ab!c@d"));
        assertNull(err(v, "john.doe-1"));
    }

    @Test
    public void nameAndSurname() {
        NameValidator v = new NameValidator(ctx);
        assertEquals(s(R.string.bh), err(v, "  "));
        assertEquals(s(R.string.bg), err(v, LONG.substring(0, 41)));
        // With three characters, the earlier ones are joined by a comma and R.string.d comes
        // before the last: <, & then >.
        assertEquals(s(R.string.bf) + " <, & " + s(R.string.d) + " >", err(v, "a<b&c>"));
        assertNull(err(v, "Анна-Мария"));
        SurnameValidator sv = new SurnameValidator(ctx);
        assertEquals(s(R.string.bk), err(sv, null));
        assertEquals(s(R.string.bj), err(sv, LONG.substring(0, 41)));
        assertEquals(s(R.string.bi) + " :", err(sv, "a:b"));
    }

    @Test
    public void password() {
        PasswordValidator v = new PasswordValidator(ctx);
        // The login is set first, so that a password equal to it can be rejected, as john.doe is
        // below.
        v.setLogin("john.doe");
        assertEquals(s(R.string.aX), err(v, ""));
        assertEquals(s(R.string.bH), err(v, "abc12"));
        assertEquals(s(R.string.bC), err(v, LONG.substring(0, 41)));
        assertEquals(s(R.string.bB), err(v, "john.doe"));
        assertEquals(s(R.string.bD), err(v, "12345678"));
        // Four differently built inputs share R.string.bF, while the all-digit 12345678 gets
        // R.string.bD.
        assertEquals(s(R.string.bF), err(v, "12.34.56"));
        assertEquals(s(R.string.bF), err(v, "aaaaaa"));
        assertEquals(s(R.string.bF), err(v, "abcabcab"));
        assertEquals(s(R.string.bF), err(v, "qwerty"));
        // The two offending characters here are the space and я.
        assertEquals(s(R.string.bE) + " " + s(R.string.ci) + " " + s(R.string.d) + " я", err(v, "pass wordя"));
        assertNull(err(v, "Secr3tPw"));
    }

    @Test
    public void phoneCodeAndNumber() {
        PhoneCodeValidator c = new PhoneCodeValidator(ctx);
        assertEquals(s(R.string.aV), err(c, ""));
        assertEquals(s(R.string.aU), err(c, "12a"));
        assertNull(err(c, "0427"));
        PhoneNumberValidator n = new PhoneNumberValidator(ctx);
        assertEquals(s(R.string.bJ), err(n, ""));
        // Parentheses are rejected, while plus, digits, spaces and hyphens pass, as the accepted
        // number below shows.
        assertEquals(s(R.string.bI) + " ( " + s(R.string.d) + " )", err(n, "+7 (999)"));
        assertNull(err(n, "+7 999-12 34"));
    }

    @Test
    public void questionAnswerCaptcha() {
        AnswerValidator a = new AnswerValidator(ctx);
        assertEquals(s(R.string.aQ), err(a, "   "));
        assertEquals(s(R.string.aR), err(a, LONG));
        // Surrounding spaces are allowed once there is a non-blank character; only blank input
        // fails.
        assertNull(err(a, " x "));
        QuestionValidator q = new QuestionValidator(ctx);
        assertEquals(s(R.string.bL), err(q, ""));
        assertEquals(s(R.string.bN), err(q, LONG));
        assertNull(err(q, "First pet?"));
        CaptchaValidator cv = new CaptchaValidator(ctx);
        // For the captcha, only the error flag is checked, not its text.
        assertTrue(cv.getValidationResult("a b").isError());
        assertNull(err(cv, "Ab12"));
    }
}
