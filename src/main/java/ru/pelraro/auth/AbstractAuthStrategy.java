package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.UriParamsProvider;
import ru.pelraro.auth.request.CodeTokenRequest;
import ru.pelraro.auth.request.OAuthCodeRequest;
import ru.pelraro.auth.request.Request;

/**
 * Gets OAuth tokens of the app named in the token type for an account signed in through another
 * service: the account's refresh token there is exchanged for an auth code, and the code for the
 * tokens.
 */
abstract class AbstractAuthStrategy extends AbstractAuthHandler {

    private final BaseOauthParams authConfig;

    AbstractAuthStrategy(BaseOauthParams authConfig) {
        this.authConfig = authConfig;
    }

    abstract OAuthCodeRequest createRequest(Context ctx, AccountKey accountKey, String code, ClientApp clientApp, Bundle authBundle);

    BaseOauthParams getAuthConfig() {
        return authConfig;
    }

    UriParamsProvider createNotifier(Context context) {
        return createMailContext(context, null);
    }

    @Override
    public Bundle authenticate(Context context, AccountKey accountKey, Bundle options) throws NetworkErrorException {
        String tokenType = options.getString("token_type");
        ClientApp clientApp = ClientApp.fromPackageName(TokenUtils.getClientPackage(tokenType));
        // The password slot of the options carries the account's refresh token on the other
        // service. Here it is traded for an auth code.
        OAuthCodeRequest codeRequest = createRequest(context, accountKey, Authenticator.getPasswordFromBundle(options), clientApp, options);
        codeRequest.executeRequest();
        // A failed code request ends the sign-in here, and the token request is never sent.
        if (codeRequest.getStatus() != Request.ResponseStatus.OK) {
            return failure(codeRequest.getStatus());
        }
        // The exchange uses the client app's OAuth params, not authConfig. It goes to the auth
        // server without the caller's options.
        CodeTokenRequest tokenRequest = new CodeTokenRequest(createNotifier(context),
                clientApp.getOauthParams().createParams(accountKey.type, context), codeRequest.getAuthCode());
        tokenRequest.executeRequest();
        return tokenResult(accountKey, tokenType, tokenRequest);
    }
}
