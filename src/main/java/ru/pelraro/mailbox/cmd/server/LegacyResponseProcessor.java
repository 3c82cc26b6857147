package ru.pelraro.mailbox.cmd.server;

import org.apache.http.HttpStatus;

/**
 * Handles replies of the legacy API, JSON arrays whose second element is the status ("OK" on
 * success). Commands whose body is not such an array (shouldHandleResult false) succeed on HTTP 200.
 */
public class LegacyResponseProcessor extends ServerCommandStage {

    LegacyResponseProcessor(ServerCommandBase.Response request, ServerCommandBase.ResponseHandler handler) {
        super(request, handler);
    }

    @Override
    void run() {
        // Any code other than 200 goes to handleStatusCode without the body being read.
        if (getRequest().getStatusCode() != HttpStatus.SC_OK) {
            getHandler().handleStatusCode(getRequest());
            return;
        }
        // Only handlers that are JsonArrayHandler may use this processor; any other handler fails
        // the cast.
        ServerCommandBase.JsonArrayHandler handler = (ServerCommandBase.JsonArrayHandler) getHandler();
        if (!handler.isValid()) {
            handler.handleSuccess(getRequest());
            return;
        }
        // The body has to be decoded before parseResponse can read the text.
        getRequest().decodeBody();
        String status = handler.parseResponse(getRequest().getText());
        if ("OK".equals(status)) {
            // The session is refreshed only on "OK", and before handleSuccess runs.
            handler.handleSessionRefresh(getRequest());
            handler.handleSuccess(getRequest());
        } else if ("NoAuth".equals(status)) {
            handler.handleNoAuth();
        } else {
            // Any other status, including null, is treated as an error code.
            handler.handleStatusCode(getRequest());
        }
    }
}
