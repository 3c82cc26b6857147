package ru.pelraro.fragments.registration;

import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.AppPreferences;

/**
 * Remembers how the user first came to the sign-in screen: with no account yet
 * (AppPreferences.ENTER_TYPE_FIRST) or to add one more (ENTER_TYPE_SECOND); 0 until set.
 */
public class RegistrationHelper {

    /**
     * Screen that offers to create a mailbox.
     */
    public interface RegisterListener {
        void onRegisterClick();
    }

    public static int getState(Context context) {
        // 0 until initState has stored a value.
        return AppPreferences.getEnterType(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static void initState(Context context) {
        // Counted when initState is called; accounts added later do not change the stored value.
        boolean hasAccount = AccountManager.get(context).getAccountsByType("com.my.mail").length > 0;
        AppPreferences.setEnterType(PreferenceManager.getDefaultSharedPreferences(context),
                hasAccount ? AppPreferences.ENTER_TYPE_SECOND : AppPreferences.ENTER_TYPE_FIRST);
    }
}
