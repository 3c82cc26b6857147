/*
 * Wraps one AbjsCommand as a child step and copies the hash it reports into a field that callers
 * read through getAccountLogin once the command has run.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.AbjsCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class AccountLoginCommand extends ServerCommand {

    private String accountLogin;

    public AccountLoginCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new AbjsCommand(context, mailboxContext) {
            @Override
            protected void onDone() {
                // Set only in the child's onDone, so getAccountLogin returns null until that
                // callback has run.
                accountLogin = getAbjsHash();
            }
        });
    }

    public String getAccountLogin() {
        return accountLogin;
    }
}
