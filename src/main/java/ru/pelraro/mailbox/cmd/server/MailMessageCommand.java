/*
 * Fetches one message body by id from the readmsg endpoint and turns the reply into a
 * MailMessageContent. Element 2 of the reply is checked twice. If it is an object with IsSecure,
 * the message's folder is recorded and an access-denied status is set. Otherwise it must be an
 * array whose first object is either a no-message marker or the body itself. After execution,
 * callers read the content, or the folder id on denial, through the getters.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "MailMessageRequestCommand")
public class MailMessageCommand extends GzipServerCommand {
    private static final Log LOG = Log.forClass(MailMessageCommand.class);
    /**
     * Keeps this initial value unless a secure-message reply supplies FolderId, so callers should
     * check the status before using it.
     */
    private long folderId = -1234567890;
    private boolean secure;
    private MailMessageContent content;
    private String messageId;

    public MailMessageCommand(final Context context, final MailboxContext mailboxContext,
                              final String messageId, final boolean secure) {
        super(context, mailboxContext);
        setMessageId(messageId);
        setSecure(secure);
    }

    public MailMessageContent getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public long getFolderId() {
        return folderId;
    }

    @Override
    protected void handleResult(ServerCommandBase.Response result) {
        try {
            JSONArray response = new JSONArray(result.getText());

            //check if message is secure
            Object msg = response.get(2);
            // Only an object-shaped element is checked, and the presence of IsSecure alone
            // triggers denial; its value is not read.
            if (msg instanceof JSONObject) {
                JSONObject msg_obj = ((JSONObject) msg);
                if (msg_obj.has("IsSecure")) {
                    // If IsSecure is present but FolderId is missing, getLong throws and the
                    // status becomes ERROR instead.
                    folderId = msg_obj.getLong("FolderId");
                    setStatus(ServerRequest.Status.FOLDER_ACCESS_DENIED);
                    content = null;
                    return;
                }
            }

            // An object at index 2 without IsSecure makes this call throw, so that reply ends as
            // ERROR.
            JSONArray body = response.getJSONArray(2);
            JSONObject content = body.getJSONObject(0);
            // Only the first object of the body array is examined.
            if (content.has("NoMSG")) {
                setStatus(ServerRequest.Status.NO_MSG);
                this.content = null;
            } else {
                this.content = new MailMessageContent(content);
            }
        } catch (JSONException e) {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
        builder.appendPath("cgi-bin")
                .appendPath("readmsg")
                .encodedQuery("let_body_type=let_body,let_body_converted,let_body,let_body_fw_plain," +
                        "let_body_re_plain")
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("func_name", "get_messages_by_id")
                .appendQueryParameter("no_banner", "Y")
                .appendQueryParameter("id", getMessageId())
                .appendQueryParameter("multi_msg_prev", String.valueOf(0))
                .appendQueryParameter("multi_msg_past", String.valueOf(0))
                .appendQueryParameter("mobile", String.valueOf(1));
        return builder.build();
    }
}
