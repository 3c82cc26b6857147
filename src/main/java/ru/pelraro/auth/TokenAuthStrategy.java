/*
 * Builds Google token requests for a code, passing two OAuth clients: the client app's own and
 * this strategy's config. Both are created for the account's type.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.GoogleTokenRequest;
import ru.pelraro.auth.request.OAuthCodeRequest;

/**
 * Tokens for Google accounts.
 */
class TokenAuthStrategy extends AbstractAuthStrategy {

    TokenAuthStrategy(BaseOauthParams authConfig) {
        super(authConfig);
    }

    @Override
    OAuthCodeRequest createRequest(Context ctx, AccountKey accountKey, String code, ClientApp clientApp, Bundle authBundle) {
        return new GoogleTokenRequest(createNotifier(ctx), clientApp.getOauthParams().createParams(accountKey.type, ctx), code,
                getAuthConfig().createParams(accountKey.type, ctx));
    }
}
