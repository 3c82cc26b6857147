/*
 * Signs in Google accounts whose stored password is the OAuth refresh token. With no token,
 * authenticate returns an intent for the login screen with the account name and the OAUTH type, so
 * the user runs the OAuth flow first. With a token, it sends a Google login request built from the
 * strategy's OAuth client. It then passes that request to buildResultBundle, which calls
 * handleAuthResult only when the status is OK.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.GoogleSendAgentRequest;

/**
 * Sign-in of Google accounts, whose stored password is their OAuth refresh token; without one the
 * login screen has to run the Google OAuth flow first.
 */
class OAuthStrategy extends ParamsAuthStrategy {

    OAuthStrategy(Authenticator.TypeVisitor callback, BaseOauthParams authConfig) {
        super(callback, authConfig);
    }

    @Override
    public Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException {
        String refreshToken = Authenticator.getPasswordFromBundle(options);
        // TextUtils.isEmpty treats both null and "" as no token.
        if (TextUtils.isEmpty(refreshToken)) {
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, Authenticator.createLoginIntent(context.getPackageName())
                    .putExtra(Authenticator.ADD_ACCOUNT_LOGIN, accountKey.name)
                    .putExtra(Authenticator.MAILRU_ACCOUNT_TYPE, Authenticator.Type.OAUTH.toString()));
            return result;
        }
        return buildResultBundle(context, accountKey, refreshToken, AuthTokenTask.requestGoogleLogin(context,
                createMailContext(context, options), refreshToken, authConfig.createParams(accountKey.type, context)));
    }

    @Override
    public void handleAuthResult(AbstractAuthRequest requester, Bundle authResult) {
        // The cast expects the request built in authenticate to be a GoogleSendAgentRequest.
        callback.resolveOauth((GoogleSendAgentRequest) requester, authResult);
    }
}
