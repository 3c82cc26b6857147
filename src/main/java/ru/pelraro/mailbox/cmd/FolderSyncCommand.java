/*
 * Syncs the account's folder list in two queued steps that share the DAO and AsyncDbHandler built
 * in the constructor: a local check, then a server list request whose successful result queues a
 * merge into the local folder table on this same command. When the account already has stored
 * folders, the check calls removeAllCommands on this command, so the work still queued behind it
 * is dropped.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.FolderListRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderSyncCommand extends ServerCommand {

    private final Dao<MailBoxFolder, Integer> folderDao;
    private final AsyncDbHandler asyncHandler;

    public FolderSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        folderDao = MailContentProvider.getFoldersDao(context);
        asyncHandler = new AsyncDbHandler();
        // Queued first so the check runs while the list request is still pending and its
        // removeAllCommands call can act on it.
        addCommand(new AccountFolderCleanupCommand());
        addCommand(new FolderListCommand(mContext, mailboxContext));
    }

    private class FolderListCommand extends FolderListRequest {

        public FolderListCommand(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext);
        }

        @Override
        protected void handleResult(ServerCommandBase.Response response) {
            // The superclass handles the response before status and folders are read here, and the
            // merge is queued only on OK.
            super.handleResult(response);
            if (getStatus() == ServerRequest.Status.OK) {
                FolderSyncCommand.this.addCommand(new MergeFoldersCommand(asyncHandler, folderDao, getFolders(),
                        getMailboxContext().getProfile().getLogin()));
            }
        }
    }

    private class AccountFolderCleanupCommand extends Command{

        @Override
        protected void onExecute() {
            try {
                QueryBuilder<MailBoxFolder, Integer> queryBuilder = folderDao.queryBuilder();
                queryBuilder.where().eq("account", FolderSyncCommand.this.getMailboxContext().getProfile().getLogin());
                List<MailBoxFolder> returningData = asyncHandler.queryBlocking(folderDao, queryBuilder);
                int size = returningData.size();
                // Any stored row for this login counts; an empty result leaves the queue as it is.
                if (size != 0){
                    FolderSyncCommand.this.removeAllCommands();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
