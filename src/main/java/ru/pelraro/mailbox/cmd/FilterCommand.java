/*
 * Edits a mail filter on the server and then syncs filters, on top of whatever FilterListCommand
 * sets up. If the edit fails or is cancelled all queued sub-commands are dropped, so the sync
 * never runs; on success the value built by the edit command is kept for getFilterValue.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.EditFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterCommand extends FilterListCommand {

    private String filterValue;

    public FilterCommand( Context context,  MailboxContext mprofile,  FilterParameters fp, String accName) {
        super(context, mprofile, fp, accName);

        EditFilterCommand editFilterCmd = new EditFilterCommand(context, mprofile, fp, accName) {
            @Override
            protected void onDone() {

                // Any status other than OK counts as failure, as does cancellation; clearing the
                // queue here stops FilterSyncCommand from running after a failed edit.
                if (getStatus() != ServerRequest.Status.OK || isCancelled()) {
                    FilterCommand.this.removeAllCommands();
                } else {
                    FilterCommand.this.filterValue = buildFilterValue();
                }
            }

        };

        addCommand(editFilterCmd);
        addCommand(new FilterSyncCommand(context, mprofile));
    }


    public String getFilterValue() {
        // Null until the edit command has finished with status OK.
        return filterValue;
    }
}
