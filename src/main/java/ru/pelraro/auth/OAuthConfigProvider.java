package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.OAuthClient;

/**
 * The OAuth client the auth server signs Google accounts in with. Its id and secret are not part of
 * the source, so it is sent with empty ones.
 */
class OAuthConfigProvider extends BaseOauthParams {

    @Override
    public OAuthClient createParams(String accountType, Context context) {
        // Only types known to ValidAccountTypes pass. Any other type throws.
        if (Authenticator.ValidAccountTypes.fromAccountType(accountType) == null) {
            throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'");
        }
        // The id and secret are empty and the other four fields are null.
        return new OAuthClient("", "", null, null, null, null);
    }
}
