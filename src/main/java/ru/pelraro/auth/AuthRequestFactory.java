/*
 * Builds the code-exchange request for a login by wrapping a notifier, the client app's OAuth
 * client for the account type, the received code and the strategy's own auth config params into an
 * OutlookCodeRequest.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.OAuthCodeRequest;
import ru.pelraro.auth.request.OutlookCodeRequest;

public class AuthRequestFactory extends AbstractAuthStrategy {
    public AuthRequestFactory(BaseOauthParams mailParams) {
        super(mailParams);
    }

    @Override
    OAuthCodeRequest createRequest(Context ctx, AccountKey accountKey, String code,
                                   ClientApp clientApp, Bundle authBundle) {
        return new OutlookCodeRequest(createNotifier(ctx), clientApp.getOauthParams().createParams(accountKey.type, ctx), code, getAuthConfig().createParams(accountKey.type, ctx));
    }

}
