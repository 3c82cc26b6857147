package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInScratchTmpTest {
    @Test
    public void t() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        StandInServer.start(c);
        Account a = StandInServer.signIn(c, "bob@pelraro.ru", "bob-pass");
        AccountManager am = AccountManager.get(c);
        for (String t : new String[]{"ru.pelraro", "security_tokens_extra", "ru.pelraro.mpop.token", "ru.pelraro.oauth2.access", "ru.pelraro.oauth2.refresh"})
            System.out.println("TOKEN " + t + " = " + am.peekAuthToken(a, t));
        System.out.println("ACCOUNTS " + java.util.Arrays.toString(am.getAccountsByType("com.my.mail")));
    }
}
