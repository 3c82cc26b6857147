/*
 * Abstract base that collects messages into `messages`. For each folder of the account it takes up
 * to messageLimit of the newest messages that also pass a subclass filter. onExecute clears the
 * list and loops over getFolders(). For each folder it builds a subquery selecting the ids of the
 * folder's newest messages by descending _id, then adds the subclass condition and an IN clause on
 * that subquery to the shared messagesQuery, and appends the rows that come back. Subclasses
 * supply applyFilter and may override getFolders.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public abstract class MessagePrefetchCommand extends Command {

	/**
	 * The cap applies per folder, so 3 folders give at most 60 messages.
	 */
	protected static final long messageLimit = 20;
	protected List<MailMessage> messages = new LinkedList<MailMessage>();
	private final AsyncDbHandler dbHandler;
	private final Dao<MailMessage, Integer> messagesDao;
	private final QueryBuilder<MailMessage, Integer> messagesQuery;
	private final Dao<MailBoxFolder, Integer> foldersDao;
	private final MailboxContext mailboxContext;

	MessagePrefetchCommand(Context context,
			MailboxContext mailboxContext) {
		dbHandler = new AsyncDbHandler();
		messagesDao = MailContentProvider.getMailsDao(context);
		messagesQuery = messagesDao.queryBuilder();		
		foldersDao = MailContentProvider.getFoldersDao(context);
		this.mailboxContext = mailboxContext;
	}

	@Override
	protected void onExecute() {
		messages.clear();
		for (MailBoxFolder folder : getFolders()) {
			try {
				QueryBuilder<MailMessage, Integer> idsBuilder = messagesDao
						.queryBuilder();
				idsBuilder
						.selectColumns("id")
						.limit(messageLimit)
						.orderBy("_id", false)
						.where()
						.eq("mFolder", folder.getId())
						.and()
						.eq("account",
								mailboxContext.getProfile().getLogin());
				// In ORMLite, where() starts a new Where on the shared builder. Each folder's
				// conditions therefore replace the previous folder's instead of piling up.
				Where<MailMessage, Integer> where = messagesQuery.where();
				// applyFilter must leave a complete condition, because and() is chained right
				// after it.
				applyFilter(where);
				where.and().in("id", idsBuilder);
				// Results are added to what earlier folders returned. A folder whose query throws
				// adds nothing, and the loop moves on to the next folder.
				messages.addAll(dbHandler.queryBlocking(messagesDao,
						messagesQuery));
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	protected abstract void applyFilter(Where<MailMessage, Integer> where);

	/**
	 * Returns every folder of the account with no access_type filter. When a query fails it
	 * returns an empty list, and onExecute then collects nothing.
	 */
	protected List<MailBoxFolder> getFolders() {
		List<MailBoxFolder> folders;
		try {
			QueryBuilder<MailBoxFolder, Integer> foldersBuilder = foldersDao
					.queryBuilder();
			foldersBuilder.where().eq("account",
					mailboxContext.getProfile().getLogin());
			folders = dbHandler.queryBlocking(foldersDao, foldersBuilder);
		} catch (InterruptedException e) {
			e.printStackTrace();
			folders = new ArrayList<MailBoxFolder>();
		} catch (SQLException e) {
			e.printStackTrace();
			folders = new ArrayList<MailBoxFolder>();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			folders = new ArrayList<MailBoxFolder>();
		}
		return folders;
	}

}
