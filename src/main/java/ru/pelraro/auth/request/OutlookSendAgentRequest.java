/*
 * Reuses SendAgentRequest unchanged except for its own log tag, which marks these requests in the
 * log.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.UriParamsProvider;

public class OutlookSendAgentRequest extends SendAgentRequest {

    public OutlookSendAgentRequest(Context context, UriParamsProvider uriParamsProvider, String path) {
        super(context, uriParamsProvider, path);
    }

    @Override
    protected String getLogTag() {
        return "OutlookOauthSendAgentRequest";
    }


}
