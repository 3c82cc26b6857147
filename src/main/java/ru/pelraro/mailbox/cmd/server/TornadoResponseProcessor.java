/*
 * Routes a server response to the handler callback that fits it. A non-200 HTTP status goes
 * straight to handleStatusCode. Otherwise the body is decoded, and the handler's parseResponse
 * turns it into a numeric code. That code selects handleSuccess, a 403 sub-case chosen by the JSON
 * "body" field, or handleStatusCode. Subclasses can add checks before calling super.run().
 */
package ru.pelraro.mailbox.cmd.server;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase.Response;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase.ResponseHandler;

@Log.LogConfig(level = Log.Level.D, tag = "TornadoResponseProcessor")
public class TornadoResponseProcessor extends ServerCommandStage {

    private final static Log log = Log.forClass(TornadoResponseProcessor.class);

    TornadoResponseProcessor(Response request, ResponseHandler handler) {
        super(request, handler);
    }

    @Override
    void run() {
        if (getRequest().getStatusCode() != HttpStatus.SC_OK) {
            getHandler().handleStatusCode(getRequest());
            return;
        }
        getRequest().decodeBody();
        // parseResponse must return a decimal integer string, or Integer.parseInt throws
        // NumberFormatException.
        switch (Integer.parseInt(getHandler().parseResponse(getRequest().getText()))) {
            case HttpStatus.SC_OK:
                getHandler().handleSuccess(getRequest());
                break;
            case HttpStatus.SC_FORBIDDEN:
                // A body of "folder" leads to handleFolderAccessDenied, and "user" or "token"
                // leads to handleNoAuth. Any other value, including the empty string returned for
                // unparsable text, goes to handleStatusCode.
                String body = getBody();
                if (body.equals("folder")) {
                    getHandler().handleFolderAccessDenied();
                } else if (body.equals("user") || "token".equals(body)) {
                    getHandler().handleNoAuth();
                } else{
                    getHandler().handleStatusCode(getRequest());
                }
                break;
            // These cases have no statements of their own, so they fall through to the default
            // branch.
            case HttpStatus.SC_BAD_REQUEST:
            case HttpStatus.SC_UNAUTHORIZED:
                /**
                 * после ответа 200 код ошибки определяется именно здесь, а не в getStatusCode().
                 */
            case HttpStatus.SC_NOT_FOUND:
            default:
                getHandler().handleStatusCode(getRequest());
        }
    }

    /**
     * Reads the top-level "body" string from the raw text. It returns "" when the text is not JSON
     * or lacks that field, with the exception only logged.
     */
    private String getBody() {
        String body = "";
        try {
            JSONObject rootJson = new JSONObject(getRequest().getText());
            body = rootJson.getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
