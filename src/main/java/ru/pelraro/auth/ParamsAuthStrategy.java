package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.Request;

/**
 * Signs an account in with one auth request and reports the sign-in kind to the type visitor.
 */
abstract class ParamsAuthStrategy extends AbstractAuthHandler {

    /**
     * The key under which a registration-required result carries its DoregistrationParameter.
     */
    static final String DOREGISTRATION_PARAMETER = "doregistration_parameter";

    protected final Authenticator.TypeVisitor callback;

    /**
     * Null for SmsAwareLoginHandler, which has no OAuth client.
     */
    protected final BaseOauthParams authConfig;

    ParamsAuthStrategy(Authenticator.TypeVisitor callback, BaseOauthParams authConfig) {
        this.callback = callback;
        this.authConfig = authConfig;
    }

    /**
     * Records in authResult which sign-in kind the request stands for.
     */
    public abstract void handleAuthResult(AbstractAuthRequest requester, Bundle authResult);

    /**
     * A session carries the cookie as its token, the password it was got with and the form tokens
     * under "security_tokens_extra". A server asking for OAuth gives a login intent for that type,
     * and one asking to finish registration gives the registration data.
     */
    Bundle buildResultBundle(Context context, AccountKey accountKey, String password, AbstractAuthRequest request)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountKey.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountKey.type);
        Request.ResponseStatus status = request.getStatus();
        if (status == Request.ResponseStatus.OK) {
            // Runs before the session keys are put, so the callback sees only the account name and
            // type.
            handleAuthResult(request, result);
            result.putString(AccountManager.KEY_AUTHTOKEN, request.getMpopCookie());
            result.putString(AccountManager.KEY_PASSWORD, password);
            result.putString("security_tokens_extra", request.getFormResponse());
        } else if (status == Request.ResponseStatus.OAUTH_REQUIRED || status == Request.ResponseStatus.OAUTH_OUTLOOK_REQUIRED) {
            // Only OAUTH_REQUIRED maps to OAUTH; OAUTH_OUTLOOK_REQUIRED maps to OUTLOOK_OAUTH.
            Authenticator.Type type = status == Request.ResponseStatus.OAUTH_REQUIRED ? Authenticator.Type.OAUTH
                    : Authenticator.Type.OUTLOOK_OAUTH;
            result.putParcelable(AccountManager.KEY_INTENT, Authenticator.createLoginIntent(context.getPackageName())
                    .putExtra(Authenticator.ADD_ACCOUNT_LOGIN, accountKey.name)
                    .putExtra(Authenticator.MAILRU_ACCOUNT_TYPE, type.toString()));
        } else if (status == Request.ResponseStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED) {
            result.putParcelable(DOREGISTRATION_PARAMETER, new DoregistrationParameter(request));
        } else {
            // Every other status, such as INVALID_LOGIN, ERROR, CAPTCHA_ERROR or
            // MAIL_SERVER_SETTINGS_REQUIRED, discards the bundle built so far.
            result = failure(status);
        }
        return result;
    }
}
