/*
 * Clears a folder on the server and, only when the server reports OK, deletes that folder's
 * messages for the current login from the local database and then queues a new-mail check. The
 * local steps are appended from the server request's onDone, so they cannot run before the server
 * answers. An access-denied status records the folder id for a login request instead. The DAO,
 * handler, folder id and login are captured in the constructor and read later by the inner delete
 * command.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.server.ClearFolderRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Delete removed folder's messages
 */
@Log.LogConfig(level = Log.Level.I, tag = "RemoveFolderMessages")
public class RemoveFolderMessagesCommand extends ServerCommand {

	@SuppressWarnings("unused")
	private final static Log LOG = Log.forClass(RemoveFolderMessagesCommand.class);

	/**
	 * Shared by the local delete step and the new-mail check queued after it.
	 */
	final AsyncDbHandler dbHandler;
	Dao<MailMessage, Integer> messagesDao;
	long folderId;
    String login;

	private class DeleteMessagesByFolderCommand extends Command implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {

		@Override
		protected void onExecute() {
			try {
				// Blocks this command until the database request has run; an interrupt is printed
				// and the command finishes without a result.
				dbHandler.customRequestBlocking(messagesDao, this);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
			AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
			try {
				// Deletes only rows matching both the folder and the login, so other accounts'
				// messages in a folder with the same id are kept.
				int deleted = dao.delete(dao.queryBuilder().where().eq("mFolder", folderId).and().eq("account", login)
						.query());
				response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(deleted);
			} catch (SQLException e) {
				e.printStackTrace();
				// On a database error the response reports 0 deleted rows instead of throwing.
				response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
			}
			return response;
		}
	}

	public RemoveFolderMessagesCommand(Context context, MailboxContext mprofile, long folder) {
		super(context, mprofile);
		this.messagesDao = MailContentProvider.getMailsDao(context);
		this.dbHandler = new AsyncDbHandler();
		this.folderId = folder;
        // The login is read once here, so the delete uses the profile's login as it was at
        // construction time.
        this.login = mprofile.getProfile().getLogin();

		final ClearFolderRequest request = new ClearFolderRequest(context, getMailboxContext(), folder) {
			@Override
			protected void onDone() {
				// The base onDone runs first; the follow-up commands are then appended to the
				// parent queue.
				super.onDone();
				if (getStatus() == ServerRequest.Status.OK) {
					RemoveFolderMessagesCommand.this.addCommand(new DeleteMessagesByFolderCommand());
					RemoveFolderMessagesCommand.this.addCommand(new CheckNewEmailsCommand(mContext, getMailboxContext(), getMailboxContext().getFolderId(), 0, 60, dbHandler));
				} else if (getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED) {
					// Any status other than OK or FOLDER_ACCESS_DENIED queues nothing more.
					RemoveFolderMessagesCommand.this.setFolderIDforLoginRequest(folder);
				}

			}
		};
		addCommand(request);
	}

}
