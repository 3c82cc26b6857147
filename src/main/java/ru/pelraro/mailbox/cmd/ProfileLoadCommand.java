/*
 * Runs one FolderLoginRequest for the given FolderLogin, keeps the FolderLogin it returns and
 * copies the request's status onto this command when the request finishes.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.server.FolderLoginRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class ProfileLoadCommand extends ServerCommand {

    private FolderLogin result;

    public ProfileLoadCommand(Context context, MailboxContext mailboxContext, FolderLogin folderLogin) {
        super(context, mailboxContext);
        addCommand(new FolderLoginRequest(context, mailboxContext, folderLogin) {
            @Override
            protected void onDone() {
                super.onDone();
                // Read after super.onDone so the request's own handling is complete; result stays
                // null until then.
                result = getFolderLogin();
                ProfileLoadCommand.this.setStatus(getStatus());
            }
        });
    }

    public FolderLogin getResult() {
        return result;
    }
}
