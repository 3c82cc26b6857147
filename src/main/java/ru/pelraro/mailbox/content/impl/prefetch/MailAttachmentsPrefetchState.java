/*
 * Prefetch step that downloads the attachments of one message and then hands the prefetcher on to
 * header prefetching. The command is built once in the constructor from mailId. Completion picks
 * the next state itself, because getNextState always throws.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.prefetch.MailAttachmentsPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;

@Log.LogConfig(level = Log.Level.I, tag = "MailAttachmentsPrefetchState")
public class MailAttachmentsPrefetchState extends PrefetcherState {

	private final static Log LOG = Log.forClass(MailAttachmentsPrefetchState.class);
	
	private final String mailId;

	public MailAttachmentsPrefetchState(Prefetcher prefetcher, MailboxContext context, String mailId) {
		super(prefetcher, context);
		this.mailId = mailId;
		// Must come after the mailId assignment, because the command is built from mailId and
		// would otherwise get null.
		setPrefetchCmd();
	}

	@Override
	protected MailAttachmentsPrefetch getPrefetchCmd() {
		return (MailAttachmentsPrefetch) prefetchCmd;
	}

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new MailAttachmentsPrefetch(mPrefetcher.getDataManager(), mailId, getMailboxContext());		
	}

	@Override
	protected void successufullyComplete() {
        HeadersPrefetchState state = new HeadersPrefetchState(mPrefetcher, getMailboxContext());
        // When a state is already queued, headers are appended after it and the queued state runs
        // first; otherwise headers start at once.
        if(getRawNextState() != null) {
        	getRawNextState().setNextState(state);
			
			mPrefetcher.setState(getRawNextState());
		} else {
			mPrefetcher.setState(state);
		}
	}

	@Override
	protected PrefetcherState getNextState() {
		throw new UnsupportedOperationException("MailAttachmentsPrefetchState has not next state.");
	}

}
