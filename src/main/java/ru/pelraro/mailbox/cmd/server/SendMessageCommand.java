/*
 * Posts a mail message as a URL-encoded form to cgi-bin/sentmsg in ajax mode and reads the reply.
 * The form body comes from SendMailParameters. The reply is a JSON array whose third element holds
 * an error text and a security image flag, and a raised flag switches the status to NO_AUTH.
 * getError exposes the stored error text.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

@Log.LogConfig(level = Log.Level.I, tag = "SendMessage")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class SendMessageCommand extends FormPostCommand {

    /**
     * Public names for form fields and values. buildUri spells its own path and query strings as
     * literals rather than using these.
     */
    public static final String FUNC_NAME = "func_name";
    public static final String DRAFT = "draft";
    public static final String SEND = "send";
    public static final String FWD_MSG = "fwd_msg";
    public static final String DRAFT_MSG = "draft_msg";
    public static final String RE_MSG = "re_msg";
    public static final String HTML_MESSAGE = "HTMLMessage";
    public static final String MESSAGE = "message";
    public static final String BODY = "Body";
    public static final String SUBJECT = "Subject";
    public static final String TO = "To";
    public static final String CC = "CC";
    public static final String BCC = "BCC";
    public static final String SECURITY_IMAGE_WORD = "security_image_word";
    public static final String MESSAGE_TO_DRAFT = "message_to_draft";
    public static final String SEND_ACTION = "send";
    public static final String ONE = "1";
    public static final String CGI_BIN = "cgi-bin";
    public static final String SENT_MSG = "sentmsg";
    public static final String AJAX_MODE = "ajaxmode";
    public static final String AJAX_CALL = "ajax_call";

    /**
     * The ShowSecurityImage value that leaves the status unchanged.
     */
    public static final int DEFAULT_FLAG = 0;

    public static final String ERROR_FIELD = "Error";
    public static final String SHOW_SECURITY_IMAGE = "ShowSecurityImage";

    private final static Log LOG = Log.forClass(SendMessageCommand.class);

    private SendMailParameters parameters;
    private String error;

    protected SendMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext);
        this.parameters = parameters;
    }

    @Override
    protected Uri buildUri(Uri.Builder res) throws BadSessionException {
        res.appendPath("cgi-bin")
           .appendPath("sentmsg")
           .appendQueryParameter("ajaxmode", "1")
           .appendQueryParameter("ajax_call", "1");
        return res.build();
    }

    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException {
        // Encodes every parameter pair from the send parameters as UTF-8 form data.
        return new UrlEncodedFormEntity(parameters.toNameValuePairList(), "UTF-8");
    }

    @Override
    protected void handleResult(Response response) {
        try {
            JSONArray replyArray = new JSONArray(response.getText());
            // The reply object is the third element of the array.
            JSONObject replyObject = replyArray.getJSONObject(2);
            // Error must be present. getString throws when it is missing, so the security flag is
            // then not checked and error keeps its previous value.
            error = replyObject.getString(ERROR_FIELD);
            // A missing flag or a flag of 0 leaves the status untouched, while any other value,
            // for example 1, sets NO_AUTH.
            if (replyObject.has(SHOW_SECURITY_IMAGE)) {
                if (replyObject.getInt(SHOW_SECURITY_IMAGE) != DEFAULT_FLAG) {
                    setStatus(ServerRequest.Status.NO_AUTH);
                }
            }
        } catch (JSONException ignored) {}
    }

    protected String getError() {
        return error;
    }
}
