/*
 * Loads the parameters of a message by id from the sentmsg endpoint, keeping its attachment list
 * and the message id the server reports. The requested id goes into the query. handleResult fills
 * messageId and attachments only when element 2 of the reply is an object without an IsSecure key;
 * otherwise it sets an access-denied status or, on a parse failure, ERROR.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.MiscUtils;

@Log.LogConfig(level = Log.Level.I, tag = "MailParamsRequestCommand")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class MailParamsCommand extends GzipServerCommand {
    private static final Log LOG = Log.forClass(MailParamsCommand.class);
    protected String messageId;
    /**
     * The id sent with the request. messageId above is the id returned by the server and stays
     * null until a successful parse.
     */
    private final String requestedMessageId;
    public List<Attach> attachments;

    public MailParamsCommand(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        requestedMessageId = messageId;
    }

    @Override
    protected void handleResult(ServerCommandBase.Response result) {
        try {
            JSONArray response = new JSONArray(result.getText());

            Object msg = response.get(2);
            if (msg instanceof JSONObject && ((JSONObject) msg).has("IsSecure")) {
                setStatus(ServerRequest.Status.FOLDER_ACCESS_DENIED);
            } else {
                // getJSONObject throws if element 2 is not an object, and the catch turns that
                // into ERROR.
                JSONObject content = response.getJSONObject(2);
                JSONArray attachments = MiscUtils.optJSONArray(content, "Attachments");
                // When the helper returns null, attachments keeps its earlier value, which is null
                // for a new command.
                if (attachments != null) {
                    this.attachments = AttachmentFiles.parseAttachments(attachments, null, null);
                }
                // Read after attachments, so a missing MessageId sets ERROR while attachments may
                // already be filled.
                messageId = content.getString("MessageId");
            }
        } catch (JSONException e) {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {

        builder.appendPath("cgi-bin").appendPath("sentmsg")
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("first", String.valueOf(1))
                .appendQueryParameter("let_body_type", "let_body_converted")
                .appendQueryParameter("jsv", String.valueOf(3))
                .appendQueryParameter("noredir", String.valueOf(1))
                .appendQueryParameter("func_name", "get_params")
                .appendQueryParameter("jsb", String.valueOf(1))
                .appendQueryParameter("no_banner", "Y")
                .appendQueryParameter("drafts", "").appendQueryParameter("id", requestedMessageId)
                .appendQueryParameter("mobile", String.valueOf(1));
        return builder.build();
    }
}
