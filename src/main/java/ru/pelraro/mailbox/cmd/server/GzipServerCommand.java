/*
 * Base for commands that ask for gzip-compressed replies; ServerCommandBase.openResponseStream
 * decompresses the reply when its Content-Encoding is gzip.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.content.MailboxContext;

public abstract class GzipServerCommand extends ServerCommandBase {
    public GzipServerCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public GzipServerCommand(Context context, MailboxContext mailboxContext, ServerUrlBuilder prefs) {
        super(context, mailboxContext, prefs);
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        // super runs first, so timeouts, User-Agent and the auth cookie are in place before the
        // encoding header is added.
        super.configureConnection(connection);
        addGzipHeader(connection);
    }

    protected void addGzipHeader(HttpURLConnection connection) {
        connection.addRequestProperty("Accept-Encoding", "gzip");
    }

}
