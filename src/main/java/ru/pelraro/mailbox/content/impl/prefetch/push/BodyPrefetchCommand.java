/*
 * Server command that checks for new mail and then fetches one message by messageId.
 */
package ru.pelraro.mailbox.content.impl.prefetch.push;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class BodyPrefetchCommand extends ServerCommand {
	
    protected BodyPrefetchCommand(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        // The new-mail check is added before the fetch of messageId, so it sits first in this
        // command's list.
        CheckNewEmailsCommand checkCommand = new CheckNewEmailsCommand(context, mailboxContext, true,
                                                                       0, 20);
        addCommand(checkCommand);
		addCommand(new GetMailMessageCommand(context, getMailboxContext(), messageId, false));
	}

}
