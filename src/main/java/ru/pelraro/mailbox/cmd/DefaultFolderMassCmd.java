/*
 * A mass move request built with 0L as the MoveToFolderRequest argument after the mailbox context.
 * createCommand wraps the ids it receives in a MoveMessageNoSpamRequest for the same mailbox
 * context.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.MoveMessageNoSpamRequest;
import ru.pelraro.mailbox.cmd.server.MoveToFolderRequest;
import ru.pelraro.mailbox.content.MailboxContext;

public class DefaultFolderMassCmd extends MoveToFolderRequest {

    public DefaultFolderMassCmd(Context context, MailboxContext mailboxContext, String... items) {
        super(context, mailboxContext, 0L, items);
    }

    @Override
    protected Command createCommand(String... folder) {
        return new MoveMessageNoSpamRequest(mContext, getMailboxContext(), folder);
    }

}
