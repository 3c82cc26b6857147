/*
 * Its only step is one FolderLogoutCommand; once that finishes and its own onDone has run, its
 * status becomes this command's status.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.FolderLogoutCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncStatusCommand extends ServerCommand {
    public SyncStatusCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new FolderLogoutCommand(context, mailboxContext){
            @Override
            protected void onDone() {
                super.onDone();
                SyncStatusCommand.this.setStatus(getStatus());
            }
        });
    }
}
