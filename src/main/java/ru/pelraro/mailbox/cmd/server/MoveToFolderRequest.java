/*
 * Moves messages on the server and mirrors the move in the local mail database. The constructor
 * stores the mail DAO, target folder, account login and ids, then calls startCommands. After the
 * base setup, startCommands queues a local folder update and a new-mail check. createCommand wraps
 * the ids it is given in a MoveMessagesRequest. When that request ends with FOLDER_ACCESS_DENIED,
 * the folder id is handed to setFolderIDforLoginRequest.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MassOperationCmd;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "MoveMessageToFolder")
public class MoveToFolderRequest extends MassOperationCmd{
    private static final Log log = Log.forClass(MoveToFolderRequest.class);
    Dao<MailMessage, Integer> dao;
    AsyncDbHandler dbHandler;
    long folderId;
    String accountName;
    String[] messageIds;

    public MoveToFolderRequest(Context context, MailboxContext mailboxContext, long folderId, String... messages) {
        super(context, mailboxContext, messages);
        dao  = MailContentProvider.getMailsDao(context);
        dbHandler = new AsyncDbHandler();
        this.folderId = folderId;
        accountName = mailboxContext.getProfile().getLogin();
        messageIds = messages;
        // Called only after every field is set, because createCommand and UpdateFolderDbRequest
        // read folderId, messageIds and accountName.
        startCommands();
    }

    @Override
    protected void startCommands() {
        // Base commands are queued first, then the local database update, then the new-mail check.
        super.startCommands();
        addCommand(new UpdateFolderDbRequest());
        addCommand(new CheckNewEmailsCommand(mContext, getMailboxContext(), 0, 5));
    }

    @Override
    protected Command createCommand(String... ids) {
        // Anonymous subclass, so the outcome of the server move can be inspected in onDone.
        return new MoveMessagesRequest(mContext, getMailboxContext(), folderId, ids) {

            @Override
            protected void onDone() {
                super.onDone();
                // Access denied on the target folder passes that folder id to the enclosing
                // command.
                if (getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED) {
                    MoveToFolderRequest.this.setFolderIDforLoginRequest(MoveToFolderRequest.this.folderId);
                }
                if (ids.length > 0) {
                }
            }
        };
    }

    /**
     * Sets the folder of matching local rows to the target folder, running inside AsyncDbHandler
     * against the enclosing DAO.
     */
    private class UpdateFolderDbRequest extends Command implements AsyncDbHandler.CustomRequest<MailMessage,Integer> {

        @Override
        protected void onExecute() {
            try {
                // Blocks until the request finishes. An interrupt is printed, and the update may
                // not have run.
                dbHandler.customRequestBlocking(MoveToFolderRequest.this.dao, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
            AsyncDbHandler.CommonResponse<MailMessage, Integer> mailMessageIntegerCommonResponse;
            try {
                // Filters by _id in the given ids and by account equal to the login, so rows of
                // other accounts that share an id stay untouched.
                List<MailMessage> messages = dao.queryBuilder()
                        .where()
                        .in("_id", (Object[]) messageIds)
                        .and()
                        .eq("account", accountName)
                        .query();
                for (MailMessage m : messages) {
                    // Each matched row is changed and written back one at a time.
                    m.setmFolder(folderId);
                    dao.update(m);
                }

                // The count is the number of matched rows: three ids with two stored locally give
                // 2. An SQLException gives 0, even when some rows were already updated.
                mailMessageIntegerCommonResponse = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(messages.size());

            } catch (SQLException e) {
                e.printStackTrace();
                mailMessageIntegerCommonResponse = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
            }
            return mailMessageIntegerCommonResponse;
        }
    }
}
