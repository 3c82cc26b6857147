/*
 * Sends a mark request for one or more messages to the movemsg endpoint and reports OK or ERROR
 * from the reply's Error field. The mark type is sent unchanged as the markmessage value, and each
 * message id becomes its own repeated id parameter.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "MarkMessageCommand")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class MarkMessageCommand extends GzipServerCommand {
    private static final Log LOG = Log.forClass(MarkMessageCommand.class);

    /**
     * These codes are sent verbatim. The constructor accepts any int, so markType is not checked
     * against this set.
     */
    public static final int MARK_SEEN = 2;
    public static final int MARK_UNSEEN = 1;
    public static final int MARK_FLAGGED = 6;
    public static final int MARK_UNFLAGGED = 7;
    private final String[] messageIds;
    public int markType;

    public MarkMessageCommand(Context context, MailboxContext mailboxContext, int markType, String... messageIds) {
        super(context, mailboxContext);
        this.markType = markType;
        this.messageIds = messageIds;
    }

    @Override
    protected void handleResult(ServerCommandBase.Response result) {
        try {
            JSONArray response = new JSONArray(result.getText());
            JSONObject status = response.getJSONObject(2);
            // isNull is true both for a missing key and for a JSON null, so either case counts as
            // success.
            String error = status.isNull("Error") ? null : status.getString("Error");
            if (error == null) {
                setStatus(ServerRequest.Status.OK);
            } else {
                setStatus(ServerRequest.Status.ERROR);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
        builder.appendPath("cgi-bin").appendPath("movemsg")
                .appendQueryParameter("mark", String.valueOf(1))
                .appendQueryParameter("markmessage", String.valueOf(markType))
                .appendQueryParameter("noredir", String.valueOf(1));
        // Called with no ids, the varargs array is empty and the request carries no id parameter
        // at all.
        for (String s : messageIds) {
            builder.appendQueryParameter("id", s);
        }
        return builder.build();
    }
}
