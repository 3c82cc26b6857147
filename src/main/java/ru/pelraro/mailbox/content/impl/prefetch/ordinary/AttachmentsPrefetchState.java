/*
 * Last step of the folder prefetch cycle: it downloads attachments for the current mailbox context
 * and, on success, loops the prefetcher back to header prefetching. getNextState always throws,
 * because completion chooses the next state directly.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.prefetch.AttachmentsPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class AttachmentsPrefetchState extends OrdinaryPrefetchState {

	public AttachmentsPrefetchState(Prefetcher prefetcher,
			MailboxContext context) {
		super(prefetcher, context);
		setPrefetchCmd();
	}

	@Override
	protected AttachmentsPrefetch getPrefetchCmd() {
		return (AttachmentsPrefetch) prefetchCmd;
	}

	@Override
	protected void successufullyComplete() {
        // Restarts the cycle with a new headers state for the same context instead of going
        // through getNextState.
        mPrefetcher.setState(new HeadersPrefetchState(mPrefetcher, getMailboxContext()), false);
	}

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new AttachmentsPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
	}

    @Override
    protected PrefetcherState getNextState() {
        throw new UnsupportedOperationException("AttachmentsPrefetchState have not next state.");
    }

    @Override
    protected OrdinaryPrefetchState getState(MailboxContext context) {
        return new AttachmentsPrefetchState(mPrefetcher, context);
    }
}
