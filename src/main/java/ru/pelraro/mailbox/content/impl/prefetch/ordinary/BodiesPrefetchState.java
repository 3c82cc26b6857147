/*
 * Middle step of the folder prefetch cycle: it prefetches message bodies and then moves on to
 * attachments. It only moves on if the prefetcher's current network allows attachment prefetch.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.prefetch.BodiesPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class BodiesPrefetchState extends OrdinaryPrefetchState {

    public BodiesPrefetchState(Prefetcher prefetcher, MailboxContext context) {
        super(prefetcher, context);
        setPrefetchCmd();
    }

    @Override
    protected BodiesPrefetch getPrefetchCmd() {
		return (BodiesPrefetch) prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
		prefetchCmd = new BodiesPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
    }

    @Override
    protected void successufullyComplete() {
        // On a network that does not allow attachments, the base completion is skipped, so this
        // step does not hand over to attachments.
        if(isAttachmentsPrefetchAllowed(mPrefetcher.getNetworkState())) {
            super.successufullyComplete();
        }
    }

    @Override
    protected PrefetcherState getNextState() {
        // A state queued through setNextState runs before attachments: attachments are chained
        // after it and the queued state is returned. For example, a queued X gives X, then
        // attachments.
        PrefetcherState state = new AttachmentsPrefetchState(mPrefetcher, getMailboxContext());
        if(getRawNextState() != null) {
        	getRawNextState().setNextState(state);
			state = getRawNextState();
		}
        return state;
    }

    @Override
	protected OrdinaryPrefetchState getState(MailboxContext context) {
		return new BodiesPrefetchState(mPrefetcher, context);
	}

}
