/*
 * Moves the given message ids on the server with a form POST to cgi-bin/movemsg. The target folder
 * travels in the query string, and each id is sent as a repeated "id" field in the body. A target
 * of -1 adds remove and confirm fields instead of a plain move. handleResult does nothing with the
 * response.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "MoveMessage")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class MoveMessagesRequest extends FormPostCommand {

    private static final Log log = Log.forClass(MoveMessagesRequest.class);

    /**
     * The target folder; -1 is handled specially when the body is built.
     */
    private final long folderId;
    private final String[] messageIds;

    public MoveMessagesRequest(Context context, MailboxContext mailboxContext, long folderId, String... messages) {
        super(context, mailboxContext);

        this.folderId = folderId;
        this.messageIds = messages;
    }

    @Override
    public UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException {
        // Trace: ids {"a","b"} with folder -1 give id=a&id=b&remove=1&confirm=on. An empty id
        // array with any other folder gives an empty body.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (String jToken : messageIds) {
            pairs.add(new BasicNameValuePair("id", jToken));
        }
        // a target folder of -1 removes the messages
        if (folderId == -1L) {
            pairs.add(new BasicNameValuePair("remove", "1"));
            pairs.add(new BasicNameValuePair("confirm", "on"));
        }
        // Encoded as UTF-8. UnsupportedEncodingException propagates up to
        // FormPostCommand.configureConnection, where it is printed.
        return new UrlEncodedFormEntity(pairs, "UTF-8");
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // The folder is repeated in the query, for example folder=-1 for a removal.
        builder.appendPath("cgi-bin")
                .appendPath("movemsg")
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("ajaxmode", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1))
                .appendQueryParameter("folder", String.valueOf(folderId));
        return builder.build();
    }

    @Override
    protected void handleResult(Response response) {
    }
}
