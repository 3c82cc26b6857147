/*
 * Loads the stored content of one message. It then queues a GetMailMessageCommand for the
 * message's next id and one for its previous id. A null id or the string "0" means no command is
 * queued for that side. When both ids are usable, two commands are queued, the next one first.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loads the bodies of the next and the previous message of the given one.
 */
public class NeighborBodiesPrefetch extends ServerCommand {

	protected NeighborBodiesPrefetch(Context context,
			MailboxContext mailboxContext) {
		super(context, mailboxContext);
	}

	public NeighborBodiesPrefetch(final CommonDataManager manager,
			final MailboxContext mailboxContext, final String messageId) {
		this(manager.getApplicationContext(), mailboxContext);
		// getMailboxContext() can be used here because this(...) has already passed the context to
		// ServerCommand.
		String login = getMailboxContext().getProfile().getLogin();
		addCommand(new MessageContentLoader(manager.getApplicationContext(),
				messageId, login) {
			@Override
			protected void onDone() {
				MailMessageContent content = getContent();
				if (content != null) {
					if (content.getNextMessageId() != null && !content.getNextMessageId().equals("0")) {
						NeighborBodiesPrefetch.this.addCommand(new GetMailMessageCommand(manager,
								mailboxContext, content.getNextMessageId(),
								false));
					}
					if (content.getPrevMessageId() != null && !content.getPrevMessageId().equals("0")) {
						NeighborBodiesPrefetch.this.addCommand(new GetMailMessageCommand(manager,
								mailboxContext, content.getPrevMessageId(),
								false));
					}
				}
			}
		});
	}
}
