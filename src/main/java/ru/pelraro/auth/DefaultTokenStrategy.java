/*
 * Gets OAuth tokens for a login and password account in a single request that carries the
 * credentials, using the OAuth parameters of the client app named by the token type.
 */
package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.PasswordRequest;

/**
 * OAuth tokens of the app named in the token type for a login and password account.
 */
class DefaultTokenStrategy extends AbstractAuthHandler {

    @Override
    public Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException {
        String tokenType = options.getString("token_type");
        ClientApp clientApp = ClientApp.fromPackageName(TokenUtils.getClientPackage(tokenType));
        PasswordRequest request = new PasswordRequest(createMailContext(context, options),
                clientApp.getOauthParams().createParams(accountKey.type, context), accountKey.name,
                Authenticator.getPasswordFromBundle(options));
        // Runs synchronously; tokenResult then returns the refresh or the access token, or the
        // failure bundle, null or exception of a failed request.
        request.executeRequest();
        return tokenResult(accountKey, tokenType, request);
    }
}
