/*
 * Logs in by sending a login and an already encoded password as the Login and Message query
 * parameters to cgi-bin/auth. The attempt counts as good only when the reply sets a non-empty Mpop
 * cookie, which is stored through setMpopCookie.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.UriParamsProvider;

public class MpopCookieLoginRequest extends AbstractAuthRequest{

    private final String login;
    private final String message;

    public MpopCookieLoginRequest(Context context, UriParamsProvider hostProvider,String login, String encodedPass) {
        super(context, hostProvider);
        this.login = login;
        this.message = encodedPass;
    }


    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        return hostProvider.getUriBuilder().appendPath("cgi-bin").appendPath("auth")
                .appendQueryParameter("Login", login)
                .appendQueryParameter("Message", message)
                .appendQueryParameter("simple", String.valueOf(1))
                .build();
    }

    @Override
    protected void processResponse(HttpResponse2 response) {
        // Only a 200, or a code of 400 or more with an error body, reaches here; any other reply
        // has already ended as ERROR in executeRequest.
        if(response.getStatusCode() == 200) {
            setStatus(ResponseStatus.OK);

            setMpopCookie(extractCookie(getConnection(), "Mpop"));
            // extractCookie returns null when no Set-Cookie header matches, so both null and ""
            // turn the OK just set into INVALID_LOGIN.
            if (TextUtils.isEmpty(getMpopCookie())) {
                setStatus(ResponseStatus.INVALID_LOGIN);
            }
        } else {
            setStatus(ResponseStatus.INVALID_LOGIN);
        }

    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
