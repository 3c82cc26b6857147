/*
 * Builds a login-and-password request to cgi-bin/auth; sending it and handling the reply are left
 * to AbstractAuthRequest.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.net.URLEncoder;

import ru.pelraro.UriParamsProvider;

public class HttpsAuthorizeLoginRequest extends AbstractAuthRequest {
    private final String login;
    private final String password;
    private Context context;

    public HttpsAuthorizeLoginRequest(Context context, UriParamsProvider hostProvider, String login, String pass) {
        super(context, hostProvider);
        this.login = login;
        this.password = pass;
        this.context = context;
    }

    @Override
    protected Uri createUrl(UriParamsProvider hostProvider) {
        // Login and Password go through one-argument URLEncoder.encode, which uses the platform
        // default charset and turns a space into '+', so "a b" is sent as "a+b". encodedQuery
        // inserts them unchanged, and the four appendQueryParameter calls then add mobile, simple,
        // useragent and mob_json after them.
        return hostProvider.getUriBuilder().appendPath("cgi-bin").appendPath("auth")
                .encodedQuery("Login=" + URLEncoder.encode(login) + "&Password=" + URLEncoder.encode(password))
                .appendQueryParameter("mobile", "1")
                .appendQueryParameter("simple", "1")
                .appendQueryParameter("useragent", "android")
                .appendQueryParameter("mob_json", "1")
                .build();
    }


    @Override
    protected String getLogTag() {
        return HttpsAuthorizeLoginRequest.class.getSimpleName();
    }


}
