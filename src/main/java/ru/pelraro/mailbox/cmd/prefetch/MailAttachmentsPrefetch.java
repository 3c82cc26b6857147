/*
 * Downloads the attachments of one message that are not yet in storage. The constructor queues a
 * MessageContentLoader, but only when storage is available. Its onDone takes the sender and
 * message id from the loaded content and queues AttachLoader, then AttachDownloader. AttachLoader
 * finds the message's generated id, loads the attachment rows tied to it into the shared
 * `attachments` list, and links each row to its content record. AttachDownloader takes one
 * attachment from the head of the list per step, downloads it if its file is missing, and queues
 * itself again while attachments remain. cancel also stops the download in progress.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AttachDownloadCmd;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Downloads the attachments of a message that are not stored yet. */
@Log.LogConfig(level = Log.Level.I, tag = "MailAttachmentsPrefetch")
public class MailAttachmentsPrefetch extends ServerCommand {

	private static final Log log = Log.forClass(MailAttachmentsPrefetch.class);
	/**
	 * Starts as an empty synchronized list. AttachLoader replaces it with the query result, and
	 * AttachDownloader removes from its head.
	 */
	private List<Attach> attachments;
	private String sender;
	private String login;
	/**
	 * The id given to the constructor is first used to load the content. After that it is
	 * overwritten with the id of the loaded content, which the later lookups and downloads use.
	 */
	private String messageId;
	private Attach attachment;
	/**
	 * Holds the most recent download command so that cancel() can stop it. It is null until the
	 * first download starts.
	 */
	private AttachDownloadCmd attachCommand;
	private final Context context;
	private final AsyncDbHandler dbHandler;
	private final Dao<MailMessage, Integer> mailsDao;
	private final Dao<MailMessageContent, Integer> mailsContentDao;
	private final Dao<Attach, String> attachDao;
	private final MailboxContext mailboxContext;

	public MailAttachmentsPrefetch(CommonDataManager dataManager,
			String messageId, MailboxContext mailboxContext) {
		this(dataManager.getApplicationContext(), mailboxContext, messageId,
				new AsyncDbHandler());
	}

	public MailAttachmentsPrefetch(Context context, MailboxContext mailboxContext,
			String messageId, AsyncDbHandler dbHandler) {
		super(context, mailboxContext);
		this.context = context;
		attachments = Collections.synchronizedList(new ArrayList<Attach>());
		attachDao = MailContentProvider.getAttachDao(this.context);
		mailsDao = MailContentProvider.getMailsDao(context);
		mailsContentDao = MailContentProvider.getMailsContentDao(context);
		this.dbHandler = dbHandler;
		this.mailboxContext = mailboxContext;
		// The login is read once for the content loader. findGeneratedId reads it from the mailbox
		// context again.
		login = mailboxContext.getProfile().getLogin();
		this.messageId = messageId;
		loadAttachments();
	}

	private void loadAttachments() {
		// When storage is not available, nothing is queued and the command has no steps.
		if (AttachmentFiles.isStorageAvailable(context)) {
			addCommand(new MessageContentLoader(context, messageId, login) {

				@Override
				protected void onDone() {
					MailMessageContent content = getContent();
					// If no content is found, no attachment steps are queued.
					if (content != null) {
						MailAttachmentsPrefetch.this.sender = content.getFrom();
						MailAttachmentsPrefetch.this.messageId = content.getId();
						// AttachLoader is queued before AttachDownloader because the downloader
						// reads the list the loader fills.
						MailAttachmentsPrefetch.this.addCommand(new AttachLoader());
						MailAttachmentsPrefetch.this.addCommand(new AttachDownloader());
					}
				}
			});
		}
	}

	@Override
	public void cancel() {
		if (attachCommand != null) {
			attachCommand.cancel();
		}
		super.cancel();
	}

	private class AttachDownloader extends Command {

		@Override
		protected void onExecute() {
			// With an empty list nothing is downloaded, and onDone does not queue another step,
			// which ends the chain.
			if (!attachments.isEmpty()) {
				attachment = attachments.remove(0);
				// Attachments whose file is already stored for this login and sender are skipped
				// without a download.
				if (attachment != null
						&& !AttachmentFiles
								.isAttachDownloaded(
										context,
										mailboxContext.getProfile().getLogin(),
										sender, attachment)) {

					attachCommand = new AttachDownloadCmd(context, null,
							mailboxContext, attachment, sender, messageId, null);
					// The download runs directly inside this step rather than being added as a
					// sub-command.
					attachCommand.execute();
				}
			}
		}

		@Override
		protected void onDone() {
			// Each step handles one attachment. With 3 attachments, three AttachDownloader steps
			// run, and the third one finds the list empty in onDone.
			if (!attachments.isEmpty()) {
				MailAttachmentsPrefetch.this.addCommand(new AttachDownloader());
			}
			super.onDone();
		}

	}

	private class AttachLoader extends Command {

		@Override
		protected void onExecute() {

			QueryBuilder<Attach, String> attachBuilder = attachDao
					.queryBuilder();

			try {
				// This is 0 when the message row is not found. The attachment query then looks for
				// mMessageContent_id 0.
				int generatedId = findGeneratedId();

				attachBuilder.where().eq(
						"mMessageContent_id", generatedId);
				attachments = dbHandler.queryBlocking(attachDao, attachBuilder);
				QueryBuilder<MailMessageContent, Integer> contentBuilder = mailsContentDao
						.queryBuilder();
				// Only the _id column is selected. The resulting content object is used just to
				// link each attachment to its stored content row.
				contentBuilder.selectColumns("_id").where()
						.eq("id", generatedId);
				MailMessageContent content = mailsContentDao
						.queryForFirst(contentBuilder.prepare());
				for (Attach attach : attachments) {
					// This sets the link on the objects in memory only. Nothing here writes them
					// back to the database.
					attach.setMessageContent(content);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		private int findGeneratedId() throws SQLException,
				InterruptedException, IllegalStateException {
			QueryBuilder<MailMessage, Integer> mailBuilder = mailsDao
					.queryBuilder();
			mailBuilder
					.where()
					.eq("_id", messageId)
					.and()
					.eq("account",
							MailAttachmentsPrefetch.this.getMailboxContext().getProfile().getLogin());
			List<MailMessage> mails = dbHandler.queryBlocking(mailsDao,
					mailBuilder);
			// Returns the generated id of the first row that matches the message id and account,
			// or 0 when no row matches.
			return mails.isEmpty() ? 0 : mails.get(0).getGeneratedId();
		}

	}
}
