/*
 * Signs in accounts whose password is a code sent to the phone. The code is sent with the account
 * name in an MpopCookieLoginRequest. buildResultBundle then stores that code as the password on
 * success, and handleAuthResult passes the request to the visitor's resolveSms.
 */
package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.MpopCookieLoginRequest;

/**
 * Sign-in of accounts whose password is the code sent to the user's phone.
 */
class SmsAwareLoginHandler extends ParamsAuthStrategy {

    SmsAwareLoginHandler(Authenticator.TypeVisitor callback) {
        // No OAuth client is passed in; nothing in this class reads authConfig.
        super(callback, null);
    }

    @Override
    public Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException {
        String code = Authenticator.getPasswordFromBundle(options);
        MpopCookieLoginRequest request = new MpopCookieLoginRequest(context, createMailContext(context, options),
                accountKey.name, code);
        request.executeRequest();
        return buildResultBundle(context, accountKey, code, request);
    }

    @Override
    public void handleAuthResult(AbstractAuthRequest requester, Bundle authResult) {
        callback.resolveSms((MpopCookieLoginRequest) requester, authResult);
    }
}
