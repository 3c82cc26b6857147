/*
 * Loads the account's filters from the server and, when that load succeeds, queues a merge of the
 * result into the local filter table as a further step of this same command, sharing one DAO and
 * one AsyncDbHandler.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.server.FiltersCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterSyncCommand extends ServerCommand {

    /**
     * Field initializers run after super(...) returns, so this reads mContext as the superclass
     * constructor left it.
     */
    private final Dao<Filter, Integer> filterDao = MailContentProvider.getFilterDao(mContext);
    private final AsyncDbHandler asyncHandler = new AsyncDbHandler();

    public FilterSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new FilterLoadCommand(context, mailboxContext));
    }

    private class FilterLoadCommand extends FiltersCommand {

        public FilterLoadCommand(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext);
        }

        @Override
        protected void onDone() {
            // The merge is queued on the outer command, not on this child, so it becomes the next
            // step of the sync; a failed load queues nothing and leaves stored filters as they
            // are.
            if (getStatus() == ServerRequest.Status.OK) {
                FilterSyncCommand.this.addCommand(new FiltersMergeCmd(asyncHandler, filterDao, getFilters(),
                        getMailboxContext().getProfile().getLogin(), MailContentProvider.getFilterConditionsDao(mContext)));
            }
        }
    }
}
