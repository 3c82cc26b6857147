/*
 * Prefetches message headers for the account one folder at a time. Building the command queues a
 * FolderListLoader, which reads the account's folders with access_type 0 into the shared `folders`
 * list. Its onDone removes the head folder and queues a MessageCountCommand for it. If the list is
 * empty, it queues a command for a new empty folder instead. Each MessageCountCommand compares the
 * stored message count with what the folder reports and runs the inherited header check only when
 * too few are stored. After a successful run it queues the next folder's command, so the list is
 * used up from the front. setFolderId reorders the folders still waiting.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.I, tag = "HeadersPrefetch")
public class HeadersPrefetch extends FolderCommand {

	private static final Log log = Log.forClass(HeadersPrefetch.class);
	/**
	 * Folders still waiting to be processed. FolderListLoader replaces the whole list, and both
	 * onDone methods take folders from it with remove(0), so each folder is handed out once.
	 */
	private List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
	private final MailboxContext mailboxContext;
	private final AsyncDbHandler dbHandler;
	private final Dao<MailBoxFolder, Integer> foldersDao;

	/**
	 * This cap sets how many stored headers count as enough for a folder. It is also passed into
	 * every MessageCountCommand.
	 */
	private static final int pageSize = 20;

	public HeadersPrefetch(CommonDataManager dataManager,
			MailboxContext mailboxContext) {
		super(dataManager, mailboxContext);
		this.mailboxContext = mailboxContext;
		this.dbHandler = new AsyncDbHandler();
		foldersDao = MailContentProvider.getFoldersDao(mContext);
		// The first step. Every later step is queued by the onDone of the step before it.
		addCommand(new FolderListLoader());
	}

	@Override
	public void setFolderId(final long folderId) {
		// The stored id is updated first. The sort then touches only folders not yet removed from
		// the list.
		super.setFolderId(folderId);
		// moves the folder with the given id to the front
		Collections.sort(folders, new Comparator<MailBoxFolder>() {
			@Override
			public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
				return compareByFolderId(lhs, rhs);
			}

			public int compareByFolderId(MailBoxFolder lhs, MailBoxFolder rhs) {
				return (lhs.getId() == folderId) ? -1 : 0;
			}
		});
	}

	private class FolderListLoader extends Command {

		@Override
		protected void onExecute() {
			try {
				QueryBuilder<MailBoxFolder, Integer> foldersBuilder = foldersDao
						.queryBuilder();
				// Keeps only this login's folders whose access_type column is 0.
				foldersBuilder
						.where()
						.eq("account", HeadersPrefetch.this.getMailboxContext().getProfile().getLogin())
						.and()
						.eq("access_type", 0);
				// The query result replaces the list. If one of the caught exceptions is thrown,
				// the previous list stays, which at first is the empty ArrayList, so onDone takes
				// the empty-list branch.
				folders = dbHandler.queryBlocking(foldersDao, foldersBuilder);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} 
		}

		@Override
		protected void onDone() {
			if (folders.isEmpty()) {
				// no folders stored yet: load a new folder and reload the folder list afterwards
				HeadersPrefetch.this.addCommand(new MessageCountCommand(mContext, mailboxContext,
						new MailBoxFolder(), 0, pageSize, true));
			} else {
				// Taking the head folder here starts the chain that MessageCountCommand.onDone
				// continues.
				HeadersPrefetch.this.addCommand(new MessageCountCommand(mContext, mailboxContext,
						folders.remove(0), 0, pageSize, false));
			}
			super.onDone();
		}

	}

	/**
	 * Counts the stored messages of the given folder and loads its headers
	 * when fewer are stored than expected, then continues with the next folder.
	 */
	private class MessageCountCommand extends CheckNewEmailsCommand implements
			AsyncDbHandler.CustomRequest<MailMessage, Integer> {

		private final MailBoxFolder folder;
		/**
		 * True only for the empty-folder command queued when no folders were stored. After a
		 * successful run it makes the folder list be read again.
		 */
		private final boolean refreshFolders;

		public MessageCountCommand(Context context,
				MailboxContext mailboxContext, MailBoxFolder folder, int limit,
				int offset, boolean refreshFolders) {
			// Passes true, the folder id, the two int arguments and the shared dbHandler on to
			// CheckNewEmailsCommand unchanged.
			super(context, mailboxContext, true, folder.getId(), limit, offset,
					HeadersPrefetch.this.dbHandler);
			this.folder = folder;
			this.refreshFolders = refreshFolders;
		}

		@Override
		protected void onExecute() {
			int messageCount = 0;
			try {
				// A folder that reports zero messages skips the count query, so messageCount stays
				// 0.
				if (folder.getMessagesCount() != 0) {
					// customRequestBlocking calls request() below with messagesDao and waits for
					// its response, whose count is the number of stored messages in this folder
					// for this account.
					messageCount = HeadersPrefetch.this.dbHandler.customRequestBlocking(
							messagesDao,
							this).getCount();
				}
				// For example, a folder reporting 50 messages with 12 stored gives min(20, 50) =
				// 20, and 12 < 20 loads headers. A folder reporting 5 with 5 stored is skipped.
				if (needsPrefetch(messageCount)) {
					super.onExecute();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		private boolean needsPrefetch(int messageCount) {
			return hasMorePages(messageCount) || loadPageSizeSetting();
		}

		private boolean loadPageSizeSetting() {
			// True only when both the folder's message count and its id are 0. This is the only
			// way a folder that reports no messages still gets its headers checked.
			return (folder.getMessagesCount() == 0 && folder.getId() == 0);
		}

		private boolean hasMorePages(int messageCount) {
			return folder.getMessagesCount() > 0
					&& messageCount < Math.min(pageSize,
							folder.getMessagesCount());
		}

		@Override
		protected void onDone() {
			super.onDone();
			// The chain goes on only after a run that is not cancelled and has status OK.
			// Otherwise the remaining folders stay unprocessed in the list.
			if (!isCancelled() && getStatus() == ServerRequest.Status.OK) {
				if (refreshFolders) {
					HeadersPrefetch.this.addCommand(new FolderListLoader());
				}
				if (!HeadersPrefetch.this.folders.isEmpty()) {
					HeadersPrefetch.this.addCommand(new MessageCountCommand(mContext,
							HeadersPrefetch.this.mailboxContext,
							HeadersPrefetch.this.folders.remove(0), 0, pageSize, false));
				}
			}
		}

		@Override
		public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(
				Dao<MailMessage, Integer> dao) {
			AsyncDbHandler.CommonResponse<MailMessage, Integer> result;
			try {

				QueryBuilder<MailMessage, Integer> messagesBuilder = dao
						.queryBuilder();
				// setCountOf(true) turns the prepared query into a COUNT of rows whose mFolder and
				// account match. The long that countOf returns is narrowed to int.
				result = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(
						(int) dao
								.countOf(messagesBuilder
										.setCountOf(true)
										.where()
										.eq("mFolder",
												folder.getId())
										.and()
										.eq("account",
												getMailboxContext().getProfile().getLogin())
										.prepare()));
			} catch (SQLException e) {
				e.printStackTrace();
				// After a failed count, 0 is reported as stored, so hasMorePages is true for any
				// folder whose message count is above 0.
				result = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
			}
			return result;

		}

	}
}
