package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

/**
 * Passes on the mail service an account was added for, so its login screen opens for that service.
 */
class EmailServiceTypeHelper {

    static void applyEmailServiceType(Context context, Intent intent, Account account) {
        String type = AccountManager.get(context).getUserData(account, Authenticator.EMAIL_SERVICE_TYPE_KEY);
        // An account stored without this user data leaves the intent without a service type.
        if (type != null) {
            intent.putExtra(Authenticator.EMAIL_SERVICE_TYPE, type);
        }
    }
}
