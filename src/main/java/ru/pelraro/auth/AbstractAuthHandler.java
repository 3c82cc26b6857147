package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.TokenRequest;

/**
 * One way of getting a token for an account: returns a bundle with the token, an error or a login
 * intent, or null when the credentials were refused, so the caller asks the user to sign in.
 */
public abstract class AbstractAuthHandler {

    /**
     * NetworkErrorException means the server was not reached. LoginTask calls this from
     * doInBackground, off the main thread.
     */
    public abstract Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException;

    /**
     * The auth server; the caller's options (install referrer, device info) go along as extras.
     */
    UriParamsProvider createMailContext(Context context, Bundle options) {
        return new PreferenceUriBuilder(context, "auth", R.string.auth_default_scheme, R.string.auth_default_host, options);
    }

    /**
     * Result of a failed request: a network failure throws, refused credentials give null and any
     * other failure an error bundle.
     */
    static Bundle failure(Request.ResponseStatus status) throws NetworkErrorException {
        // Only IO_ERROR throws. INVALID_LOGIN is the one status that maps to null, which callers
        // read as refused credentials.
        if (status == Request.ResponseStatus.IO_ERROR) {
            throw new NetworkErrorException("auth server unreachable");
        }
        if (status == Request.ResponseStatus.INVALID_LOGIN) {
            return null;
        }
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
        // The message is String.valueOf(status). Such a bundle has no KEY_AUTHTOKEN or KEY_INTENT,
        // so LoginFragment shows the network error for it.
        result.putString(AccountManager.KEY_ERROR_MESSAGE, String.valueOf(status));
        return result;
    }

    /**
     * The access or the refresh token of a finished token request, as the token type asks.
     */
    static Bundle tokenResult(AccountKey accountKey, String tokenType, TokenRequest request) throws NetworkErrorException {
        if (request.getStatus() != Request.ResponseStatus.OK) {
            return failure(request.getStatus());
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountKey.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountKey.type);
        // Only the refresh token type returns the refresh token; every other type gets the access
        // token. The account name and type go along so AccountManager can match the result to its
        // account.
        result.putString(AccountManager.KEY_AUTHTOKEN, "ru.pelraro.oauth2.refresh".equals(TokenUtils.getTokenType(tokenType))
                ? request.getRefreshToken() : request.getAccessToken());
        return result;
    }
}
