/*
 * Prefetch state started for one message: its command prefetches the bodies of messages near
 * mailId. When withAttachments is set, its next step is the attachments of that same message.
 */
package ru.pelraro.mailbox.content.impl.prefetch.mailclick;

import ru.pelraro.mailbox.cmd.prefetch.NeighborBodiesPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.MailAttachmentsPrefetchState;

public class NearbyPrefetchState extends PrefetcherState {
	
	private final String mailId;
    private final boolean withAttachments;

	public NearbyPrefetchState(Prefetcher prefetcher, MailboxContext context, String mailId, boolean withAttachments, String folderId) {
		super(prefetcher, context);
		this.mailId = mailId;
		this.withAttachments = withAttachments;
		// Called only after both fields are set, because the command needs mailId.
		setPrefetchCmd();
	}

    @Override
    protected NeighborBodiesPrefetch getPrefetchCmd() {
		return (NeighborBodiesPrefetch) prefetchCmd;
    }

    @Override
    protected void successufullyComplete() {
        // Without attachments this override does nothing, so the base completion is not run.
        if(withAttachments) {
            super.successufullyComplete();
        }
    }

    @Override
    protected void setPrefetchCmd() {
		prefetchCmd = new NeighborBodiesPrefetch(mPrefetcher.getDataManager(), getMailboxContext(), mailId);
    }

	@Override
	protected PrefetcherState getNextState() {
        return new MailAttachmentsPrefetchState(mPrefetcher, getMailboxContext(), mailId);
	}

}
