/*
 * First step of the folder prefetch cycle: it prefetches message headers for the mailbox context,
 * with bodies as the default next step.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.prefetch.HeadersPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class HeadersPrefetchState extends OrdinaryPrefetchState {
	
    public HeadersPrefetchState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
        setPrefetchCmd();
    }

    @Override
    protected HeadersPrefetch getPrefetchCmd() {
		return (HeadersPrefetch) prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
		prefetchCmd = new HeadersPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
    }

    @Override
	protected PrefetcherState getNextState() {
		// If a state is already queued, bodies are chained after it and the queued state is
		// returned, so queued work runs before bodies.
		PrefetcherState state = new BodiesPrefetchState(mPrefetcher, getMailboxContext());
		if(getRawNextState() != null) {
			getRawNextState().setNextState(state);
			state = getRawNextState();
		}
		return state;
	}

	@Override
	protected OrdinaryPrefetchState getState(MailboxContext context) {
		return new HeadersPrefetchState(mPrefetcher, context);
	}

}
