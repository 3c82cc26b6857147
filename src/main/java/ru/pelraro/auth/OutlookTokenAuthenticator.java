/*
 * Authenticates an Outlook account from a stored refresh token. authenticate builds the OAuth
 * client for the account type, then either hands the token to AuthTokenTask.requestOutlookRefresh
 * and wraps the outcome through buildResultBundle, or, with no token, returns an intent that sends
 * the user through the login screen to get one. handleAuthResult passes finished requests back to
 * the visitor callback.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.OAuthClient;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.OutlookSendAgentRequest;

class OutlookTokenAuthenticator extends ParamsAuthStrategy {

    public OutlookTokenAuthenticator(Authenticator.TypeVisitor callback, BaseOauthParams authConfig) {
        super(callback, authConfig);
    }

    @Override
    public Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException {
        // Built before the branch because both paths need it; createParams can throw
        // IllegalArgumentException for an unsupported account type.
        OAuthClient oauthParams = authConfig.createParams(accountKey.type, context);
        // The password slot of the options bundle carries the refresh token here; null and empty
        // both count as absent under TextUtils.isEmpty.
        final String absentRefreshToken = Authenticator.getPasswordFromBundle(options);
        return TextUtils.isEmpty(absentRefreshToken)
                ? createOauthTokenRequiredBundle(context, accountKey, oauthParams)
                : buildResultBundle(context, accountKey, absentRefreshToken, AuthTokenTask.requestOutlookRefresh(context, createMailContext(context, options), absentRefreshToken, oauthParams));
    }

    // Without a refresh token the login screen has to run the Outlook OAuth flow first
    private Bundle createOauthTokenRequiredBundle(Context context, AccountKey accountKey, OAuthClient oAuthParams) {
        Bundle result = new Bundle();
        // The nested ADD_OUTLOOK_ACCOUNT intent carries the full OAuth client settings as an extra
        // of the login intent, and setPackage limits its resolution to this app.
        Intent intent = Authenticator.createLoginIntent(context.getPackageName())
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountKey.name)
                .putExtra("login_extra_outlook_refresh_token", new Intent("ru.pelraro.auth.ADD_OUTLOOK_ACCOUNT").putExtra("oauth2_account_type", accountKey.type)
                        .putExtra("oauth2_client_id", oAuthParams.getClientId())
                        .putExtra("oauth2_secret_id", oAuthParams.getClientSecret())
                        .putExtra("oauth2_redirect_uri", oAuthParams.getRedirectUri())
                        .putExtra("oauth2_auth_url", oAuthParams.getAuthUrl())
                        .putExtra("oauth2_token_url", oAuthParams.getTokenUrl())
                        .putExtra("oauth2_scope", oAuthParams.getScope())
                        .setPackage(context.getPackageName()));
        // Returning KEY_INTENT tells AccountManager the caller must launch this intent to finish
        // adding the account.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public void handleAuthResult(AbstractAuthRequest requester, Bundle authResult) {
        // Requests routed to this strategy must be OutlookSendAgentRequest, otherwise the cast
        // throws ClassCastException.
        callback.resolveOutlook((OutlookSendAgentRequest) requester, authResult);
    }
}
