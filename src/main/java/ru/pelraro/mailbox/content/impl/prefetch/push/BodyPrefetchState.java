/*
 * Prefetch state driven by a new-mail push. It wraps one BodyPrefetchCommand built from the data
 * manager's application context, the mailbox context and the push.
 */
package ru.pelraro.mailbox.content.impl.prefetch.push;

import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.util.gcm.NewMailPush;

public class BodyPrefetchState extends PrefetcherState {
	
	private final NewMailPush push;

	public BodyPrefetchState(Prefetcher prefetcher, MailboxContext context, NewMailPush push) {
		super(prefetcher, context);
		this.push = push;
		// Runs after push is stored, because building the command reads from push.
		setPrefetchCmd();
	}

	@Override
	protected ServerCommand getPrefetchCmd() {
		return prefetchCmd;
	}

	@Override
	protected void setPrefetchCmd() {
		CommonDataManager dataManager = mPrefetcher.getDataManager();
		// The push's subject field is what gets passed as the command's message id.
		prefetchCmd = new BodyPrefetchCommand(
            dataManager.getApplicationContext(),
            getMailboxContext(),
            push.subject);
	}

}
