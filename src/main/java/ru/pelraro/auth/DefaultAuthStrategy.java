/*
 * Signs in with a login and password: it posts the account name and the password from the options
 * to the auth server, and turns the answer into a result bundle. The finished request is then
 * forwarded to the callback's default branch.
 */
package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;

/**
 * Login and password sign-in.
 */
class DefaultAuthStrategy extends ParamsAuthStrategy {

    DefaultAuthStrategy(Authenticator.TypeVisitor callback) {
        super(callback, null);
    }

    @Override
    public Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException {
        String password = Authenticator.getPasswordFromBundle(options);
        HttpsAuthorizeLoginRequest request = new HttpsAuthorizeLoginRequest(context, createMailContext(context, options),
                accountKey.name, password);
        request.executeRequest();
        return buildResultBundle(context, accountKey, password, request);
    }

    /**
     * The cast assumes the requester is the HttpsAuthorizeLoginRequest built in authenticate; a
     * request of any other class throws ClassCastException.
     */
    @Override
    public void handleAuthResult(AbstractAuthRequest requester, Bundle authResult) {
        callback.resolveDefault((HttpsAuthorizeLoginRequest) requester, authResult);
    }
}
