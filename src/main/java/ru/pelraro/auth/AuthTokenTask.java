/*
 * Runs a two-step OAuth sign-in for the two supported services on the caller's thread. A refresh
 * request yields an auth address, and a send-agent request to that address produces the session;
 * sendAgent decides whether the second step runs at all.
 */
package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.OAuthClient;
import ru.pelraro.UriParamsProvider;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.BaseOAuthRequest;
import ru.pelraro.auth.request.GoogleOAuthLoginRequest;
import ru.pelraro.auth.request.GoogleSendAgentRequest;
import ru.pelraro.auth.request.OutlookRefreshRequest;
import ru.pelraro.auth.request.OutlookSendAgentRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.SendAgentRequest;

/**
 * Signs an OAuth account in: the refresh token gets a sign-in address from the auth server, and
 * that address gets the session.
 */
class AuthTokenTask {

    /**
     * Runs synchronously, so callers must be off the main thread; the two entry points differ only
     * in the request classes they use.
     */
    static AbstractAuthRequest requestOutlookRefresh(Context context, UriParamsProvider mailContext, String refreshToken, OAuthClient client) {
        OutlookRefreshRequest refresh = new OutlookRefreshRequest(mailContext, refreshToken, client);
        refresh.executeRequest();
        return sendAgent(refresh, new OutlookSendAgentRequest(context, mailContext, refresh.getAuthUri()));
    }

    static AbstractAuthRequest requestGoogleLogin(Context context, UriParamsProvider mailContext, String refreshToken, OAuthClient client) {
        GoogleOAuthLoginRequest login = new GoogleOAuthLoginRequest(mailContext, refreshToken, client);
        login.executeRequest();
        return sendAgent(login, new GoogleSendAgentRequest(context, mailContext, login.getAuthUri()));
    }

    /**
     * Always returns the agent, so callers read a single status: a failed refresh copies its
     * status without running the agent, and a null path becomes ERROR.
     */
    private static AbstractAuthRequest sendAgent(BaseOAuthRequest refresh, SendAgentRequest agent) {
        if (refresh.getStatus() != Request.ResponseStatus.OK) {
            agent.setStatus(refresh.getStatus());
        } else if (agent.getPath() == null) {
            agent.setStatus(Request.ResponseStatus.ERROR);
        } else {
            agent.executeRequest();
        }
        return agent;
    }
}
