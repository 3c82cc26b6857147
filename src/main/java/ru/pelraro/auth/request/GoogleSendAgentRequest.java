/*
 * Adds only its own log tag; URL, headers and reply handling all come from SendAgentRequest, which
 * receives the context, provider and access token.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.UriParamsProvider;

public class GoogleSendAgentRequest extends SendAgentRequest {
    public GoogleSendAgentRequest(Context context, UriParamsProvider hostProvider, String accessToken) {
        super(context, hostProvider, accessToken);
    }

    @Override
    protected String getLogTag() {
        return "GoogleOauth2SendAgentRequest";
    }
}
