/*
 * Turns a server command into a form-encoded POST. configureConnection applies the base setup,
 * then switches the connection to POST with output enabled and caching off, and last streams the
 * form body that a subclass returns from handleBadSession. A null body means the POST goes out
 * with nothing written. ProtocolException and UnsupportedEncodingException are printed and not
 * rethrown, while BadSessionException reaches the caller.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.client.entity.UrlEncodedFormEntity;

import ru.pelraro.mailbox.content.MailboxContext;

public abstract class FormPostCommand extends ServerCommandBase {

    public FormPostCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public FormPostCommand(Context context, MailboxContext mailboxContext, ServerUrlBuilder urlBuilder) {
        super(context, mailboxContext, urlBuilder);
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        // The base setup runs first. The POST settings must come before writeFormBody opens the
        // output stream, because HttpURLConnection refuses these setters once it is connected.
        super.configureConnection(connection);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Writing the body is the last step, since getOutputStream connects the request.
            writeFormBody(connection);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    protected void writeFormBody(HttpURLConnection connection) throws UnsupportedEncodingException, BadSessionException {
        // The subclass builds the entity; null skips the write entirely.
        UrlEncodedFormEntity requestBody = handleBadSession();

        if (requestBody != null) {

            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                requestBody.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Flush and close run only when a stream was obtained; if getOutputStream throws,
                // out stays null.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Subclass hook that returns the POST form body, or null for none. It is called once for each
     * writeFormBody call.
     */
    public abstract UrlEncodedFormEntity handleBadSession() throws UnsupportedEncodingException, BadSessionException;
}
