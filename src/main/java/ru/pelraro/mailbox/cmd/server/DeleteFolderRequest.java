/*
 * Reuses FolderRequest with no name and the "remove" action; org.json drops a null "name", so the
 * folder object carries only its id.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Removes a folder on the server.
 */
public class DeleteFolderRequest extends FolderRequest {

    public DeleteFolderRequest(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext, folderId, null);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return buildUri(builder, "remove");
    }
}
