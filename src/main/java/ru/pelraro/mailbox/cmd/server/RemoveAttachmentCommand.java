/*
 * Deletes an attachment from a message by POSTing to cgi-bin/attach_upload2, using a URL builder
 * made for "attach" with the default scheme and host. configureConnection does its own setup
 * without calling the base. It sets POST with a 4000 ms connect timeout, authorization, user
 * agent, form content type and an explicit Content-Length, then writes a hand-built body. The
 * message and attachment ids go into both the query's data parameter and the body. handleResult
 * ignores the response.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "RemoveAttachmentCmd")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class RemoveAttachmentCommand extends ServerCommandBase {

    private static final Log log = Log.forClass(RemoveAttachmentCommand.class);

    private final String messageId;
    protected final String attachmentId;

    public RemoveAttachmentCommand(Context context, MailboxContext mailboxContext, String messageId, String attachmentId) {
        super(context, mailboxContext, new ServerUrlBuilder(context, "attach", R.string.auth_default_scheme, R.string.auth_default_host));
        this.messageId = messageId;
        this.attachmentId = attachmentId;
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        try {
            // Connect timeout in milliseconds; the read timeout is left unchanged here.
            connection.setConnectTimeout(4000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            authorizeConnection(connection);
            // The body is built before the headers because Content-Length needs its byte count.
            byte[] body = handleBadSession();

            connection.setRequestProperty("User-Agent", "mobmail android " + getContext().getString(R.string.app_version));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Must match the bytes written. Message "m1" with attachment "a7" gives
            // "ajax_call=1&message=m1&data=-a7", which is 31 bytes.
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));

            authorizeConnection(connection);
            // Written last: getOutputStream connects, after which headers can no longer change.
            writeBody(connection, body);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private byte[] handleBadSession() throws UnsupportedEncodingException {
        // Ids are appended as given, and the attachment id is prefixed with "-" in the data field.
        StringBuilder body = new StringBuilder("ajax_call=1");
        body.append("&message=").append(messageId).append("&data=-").append(attachmentId);
        return body.toString().getBytes("UTF-8");
    }

    private void writeBody(HttpURLConnection connection, byte[] body) {
        // Closed only if the stream was opened; write or open failures are printed.
        OutputStream out = null;
        try {
            out = connection.getOutputStream();
            out.write(body);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("cgi-bin")
                .appendPath("attach_upload2")
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("func_name", "cbHardDeleteFile")
                .appendQueryParameter("data", "[\"" + attachmentId +"\",\"message=" + messageId + "\"]");

        return builder.build();
    }

    @Override
    protected void handleResult(Response response) {
    }

}
