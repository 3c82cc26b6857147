/*
 * Runs a server mark operation on a set of message ids, then mirrors it in the local message
 * table. Construction splits the ids into batches through MassOperationCmd and queues one
 * MarkMessageCommand per batch. When a batch finishes with status OK, its done handler queues an
 * UpdateLocalFlagsCmd for the same ids and a CheckNewEmailsCommand. The local step loads those
 * rows, sets the new or flagged field according to action and saves them.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "MarkMailsAndUpdateLocal")
public class MarkMailsAndUpdateLocalCmd extends MassOperationCmd {

    private static final Log log = Log.forClass(MarkMailsAndUpdateLocalCmd.class);

    private final int action;

    public MarkMailsAndUpdateLocalCmd(Context context, MailboxContext mailboxContext, int action, String... items) {
        super(context, mailboxContext, items);
        this.action = action;
        // Must follow the action assignment, because createCommand passes action into each
        // MarkMessageCommand as it is built.
        startCommands();
    }

    @Override
    protected void startCommands() {
        super.startCommands();
    }

    @Override
    protected Command createCommand(final String... folder) {
        return new MarkMessageCommand(mContext, getMailboxContext(), action, folder) {
            @Override
            protected void onDone() {
                // Batches that do not end with OK leave their local rows untouched and queue no
                // refresh.
                if (getStatus() == ServerRequest.Status.OK) {
                    MarkMailsAndUpdateLocalCmd.this.addCommand(new UpdateLocalFlagsCmd(folder));
                    MarkMailsAndUpdateLocalCmd.this.addCommand(new CheckNewEmailsCommand(context, getMailboxContext(), 0, 0));
                }
            }
        };
    }

    private class UpdateLocalFlagsCmd extends Command implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {

        /**
         * Each local update uses its own AsyncDbHandler and blocks on it; an interruption is only
         * printed.
         */
        private final AsyncDbHandler handler = new AsyncDbHandler();
        private final Dao<MailMessage, Integer> dao;
        private final String[] ids;

        public UpdateLocalFlagsCmd(String[] ids) {
            this.dao = MailContentProvider.getMailsDao(mContext);
            this.ids = ids;
        }

        @Override
        protected void onExecute() {
            try {
                handler.customRequestBlocking(dao, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
            try {
                // Updates every local row whose "_id" is in this batch's ids.
                List<MailMessage> mails = dao.queryBuilder().where().in("_id", (Object[]) ids).query();
                for (MailMessage mail : mails) {
                    applyFlag(mail);
                    dao.update(mail);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Maps action to a field: 1 and 2 set isNew to true or false, and 6 and 7 set flagged to
         * true or false. Any other action leaves the mail unchanged, though it is still written
         * back.
         */
        private void applyFlag(MailMessage mail) {
            switch (action) {
                case 1:
                    mail.setIsNew(true);
                    break;
                case 2:
                    mail.setIsNew(false);
                    break;
                case 6:
                    mail.setFlagged(true);
                    break;
                case 7:
                    mail.setFlagged(false);
                    break;
            }
        }
    }
}
