/*
 * Targets a caller-given path on the provider's host. The path is set as already encoded and
 * replaces any path in the builder. The token field is only stored and returned here.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.UriParamsProvider;

public class SendAgentRequest extends AbstractAuthRequest {

    private final String path;
    private String token;

    public SendAgentRequest(Context context, UriParamsProvider uriParamsProvider, String path) {
        super(context, uriParamsProvider);
        this.path = path;
    }

    @Override
    protected Uri createUrl(UriParamsProvider uriParamsProvider) {
        Uri result = null;
        // A null path produces a null Uri and marks the request ERROR.
        if (path != null) {
            result = Uri.parse(uriParamsProvider.getUriBuilder().encodedPath(path).build().toString());
        } else {
            setStatus(ResponseStatus.ERROR);
        }
        return result;
    }

    @Override
    protected String getLogTag() {
        return "OAuthSendAgentRequest";
    }

    public String getPath() {
        return path;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
