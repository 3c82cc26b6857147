/*
 * A mass move request built with 950L as the MoveToFolderRequest argument after the mailbox
 * context. createCommand wraps each group of ids it receives in a SpamAbuseCommand for the same
 * mailbox context.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.MoveToFolderRequest;
import ru.pelraro.mailbox.cmd.server.SpamAbuseCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class LargeFolderMassCmd extends MoveToFolderRequest {

    public LargeFolderMassCmd(Context context, MailboxContext mailboxContext, String... items) {
        super(context, mailboxContext, 950L, items);
    }

    @Override
    protected Command createCommand(String... folder) {
        SpamAbuseCommand scmd = new SpamAbuseCommand(mContext, getMailboxContext(), folder);
        return scmd;
    }

}
