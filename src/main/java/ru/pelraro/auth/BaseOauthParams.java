/*
 * Base for OAuth client sources: subclasses map an account type to an OAuthClient, and can read
 * boolean preference flags, where an absent flag reads as false.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.OAuthClient;

public abstract class BaseOauthParams{

    public abstract OAuthClient createParams(String accountType, Context context);

    protected boolean isFlagEnabled(Context context, String flagName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(flagName, false);
    }
}
