/*
 * Fetches an abjs hash from the server. It requests cgi-bin/abjs with gzip enabled and uses a
 * JSON-array handler that counts every reply as a success. It then reads the AbjsHash field from
 * the reply's JSON object into a field that getAbjsHash returns.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

public class AbjsCommand extends GzipServerCommand {
    private static final String STATUS_OK = "OK";
    /**
     * Stays null until handleResult parses a reply carrying an AbjsHash string; a failed parse
     * keeps the previous value.
     */
    private String abjsHash;

    public AbjsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @Override
    protected void handleResult(Response response) {
        try {
            JSONObject resultJSON = new JSONObject(response.getText());
            abjsHash = resultJSON.getString("AbjsHash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("cgi-bin")
                .appendPath("abjs")
                .appendQueryParameter("nojs", String.valueOf(1))
                .appendQueryParameter("now", "TIMESTAMP")
                .build();
    }

    @Override
    protected ResponseHandler createResponseHandler() {
        return new JsonArrayHandler() {

            // Returns OK whatever the text is, so this reply's content never causes a failed
            // status.
            @Override
            public String parseResponse(String string) {
                return STATUS_OK;
            }
        };
    }

    public String getAbjsHash() {
        return abjsHash;
    }
}
