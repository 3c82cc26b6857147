/*
 * Extends the message list command with an optional snippet length, which is sent as a query
 * parameter. The shorter constructor passes 0, which leaves the request URI as the parent builds
 * it, and the two getters expose the parsed messages and folders under other names.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * A message list request that can ask the server for snippets no longer than snippetLength.
 */
public class FetchMessagesRequest extends MailListCommand {

    private final int snippetLength;

    public FetchMessagesRequest(Context context, MailboxContext mailboxContext, int count, long folderId, int start, boolean prefetch) {
        this(context, mailboxContext, count, folderId, start, prefetch, 0);
    }

    public FetchMessagesRequest(Context context, MailboxContext mailboxContext, int count, long folderId, int start, boolean prefetch, int snippetLength) {
        super(context, mailboxContext, count, folderId, start);
        this.snippetLength = snippetLength;
    }

    public List<MailMessage> getMailMessages() {
        return getMessages();
    }

    public List<MailBoxFolder> getEntries() {
        return getFolders();
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
        Uri uri = super.buildUri(builder);
        // Adds the parameter only for a positive length: 200 turns the parent URI into one ending
        // with snippet_length=200, while 0 or a negative value returns it unchanged.
        return snippetLength > 0 ? uri.buildUpon().appendQueryParameter("snippet_length", String.valueOf(snippetLength)).build() : uri;
    }
}
