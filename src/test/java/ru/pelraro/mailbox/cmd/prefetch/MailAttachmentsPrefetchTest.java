/*
 * Checks that the attachment prefetch command leaves every attachment of a chosen server message
 * on disk. Each test clears the database cache and the attachments directory, loads the prefetch
 * folder, fetches the message with GetMailMessageCommand and then runs MailAttachmentsPrefetch. It
 * then reads the stored content row back and counts the attachments that AttachmentFiles reports
 * as downloaded. That count is compared with the attachment count the test account data gives for
 * the message. setUp must run before any helper, because it installs the mock context and the
 * DAOs.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.MessageInfo;

public class MailAttachmentsPrefetchTest extends ServerCommandTestBase {

	
	/**
	 * Created once per test instance and handed to every prefetch command this instance runs.
	 */
	private final AsyncDbHandler dbHandler;
	private Dao<Attach, String> attachDao;
	private Dao<MailMessageContent, Integer> mailsContentDao;

	public MailAttachmentsPrefetchTest() {
		dbHandler = new AsyncDbHandler();
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// The mock context is built from the profile and the same prefetch folder id the tests
		// later load, so commands and DAOs see one folder.
		setContext(new MockMailContext(getProfile(), testAccounts.getCurrentAccount().getPrefetchAttach().getFolderId()));
		attachDao = MailContentProvider.getAttachDao(getInstrumentation()
				.getTargetContext());
		mailsContentDao = MailContentProvider.getMailsContentDao(getInstrumentation()
				.getTargetContext());
		// Every test starts with an empty database cache and no attachment files.
		clearCaches();
		
	}
	
	@Override
	public void tearDown() throws Exception {
		mailsContentDao = null;
		attachDao = null;
		super.tearDown();

	}

	public void testPrefetchFirst() {
		// Takes the entry at index 1 of the account's prefetch list, which throws if that list has
		// fewer than two entries.
		MessageInfo email = (MessageInfo) testAccounts.getCurrentAccount().getPrefetchAttach().getEmails(isMailAppPackage())
				.get(1);
		String msgId = email.getMessageId();
		Log.i("MailAttachmentsPrefetchTest", "testMailAttachmentsPrefetch1 msgId = " + msgId
				+ " email.getAttachCount() = " + email.getAttachmentCount());
		// Clearing again right before loading means the later count reflects only what this test
		// run downloaded.
		clearCaches();
		// loadMessages gets the same folder id the mock context was built with.
		loadMessages(testAccounts.getCurrentAccount().getPrefetchAttach().getFolderId());
		// Passes only when every attachment of the message ends up on disk.
		assertEquals(email.getAttachmentCount(),
				prefetchAttachments(msgId, email.getSender()));
	}

	public void testPrefetchThird() {
		// Same flow as testPrefetchFirst, but with the entry at index 3, so the list needs at
		// least four entries.
		MessageInfo email = (MessageInfo) testAccounts.getCurrentAccount().getPrefetchAttach().getEmails(isMailAppPackage()).get(3);

		String msgId = email.getMessageId();
		Log.i("MailAttachmentsPrefetchTest", "testMailAttachmentsPrefetch3 msgId = " + msgId
				+ " email.getAttachCount() = " + email.getAttachmentCount());
		clearCaches();
		loadMessages(testAccounts.getCurrentAccount().getPrefetchAttach().getFolderId());
		assertEquals(email.getAttachmentCount(),
				prefetchAttachments(msgId, email.getSender()));
	}

	

	private long prefetchAttachments(String messageId, String user) {
		// Loads the message first so that its content and attachment rows exist before the
		// prefetch runs.
		hasAccount(messageId);
		new MailAttachmentsPrefetch(getInstrumentation().getTargetContext(),
				getMailboxContext(), messageId, dbHandler).execute();
		// The result comes from the database and the files on disk, not from the command itself,
		// so it only counts what was actually persisted.
		return countDownloaded(messageId);
	}

	private void hasAccount(String messageId) {
		new GetMailMessageCommand(getInstrumentation().getTargetContext(), getMailboxContext(),
				messageId, true).execute();
	}

	private void clearAttachmentsDir() {
		// Builds the path as the cache directory followed by "/attachments/", the folder that
		// holds the downloaded attachment files.
		String path = new StringBuffer()
				.append(getCacheDirPath(getInstrumentation().getTargetContext())).append("/attachments/")
				.toString();
		// A missing directory is fine: listFiles yields null, so only the final delete call runs.
		MailAttachmentsPrefetchTest.deleteRecursively(new File(path));
	}

	private void clearCaches() {
		((SqliteHelper) MailContentProvider
						.getDataBaseHelper(getInstrumentation().getTargetContext(),
								"com.my.mailbox.content")).clearCache();
		clearAttachmentsDir();
	}

	@SuppressLint("NewApi")
	private static String getCacheDirPath(Context context) {
		// On API 8 and later the app's external cache dir is used; below that a fixed path under
		// external storage.
		String path = Build.VERSION.SDK_INT >= 8 ? context.getExternalCacheDir()
				.getAbsolutePath() : Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data/ru.pelraro.mailapp/cache";
		return path;
	}

	/**
	 * Deletes children before the directory, because a directory must be empty before it can be
	 * deleted.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		// listFiles returns null for a plain file or a path that does not exist, so such a path
		// skips the loop and is deleted directly.
		File[] listFiles = fileOrDirectory.listFiles();
		if (listFiles != null) {
			for (File child : listFiles)
				if (child.isDirectory()) {
					deleteRecursively(child);
				} else {
					child.delete();
				}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Counts attachments of the stored message whose files exist, using the sender from the stored
	 * content.
	 */
	private long countDownloaded(String msgId) {
		long downloadedCounter = 0;
		Dao<MailMessageContent, Integer> contentDao = MailContentProvider
				.getMailsContentDao(getInstrumentation().getTargetContext());
		List<MailMessageContent> list;
		try {
			// Looks the message up by its id in the "_id" column; only the first matching row is
			// read below.
			list = contentDao.queryBuilder().where().eq("_id", msgId).query();
			// With no stored row the count stays 0, so the test's assertion then fails unless the
			// expected attachment count is also 0.
			if(!list.isEmpty()){
				java.util.Collection<Attach> attachList = list.get(0).getAttachList();
				for (Attach attach : attachList) {
					// The sender passed to the file check comes from the stored content's getFrom,
					// not from the test data's sender.
					downloadedCounter = isAttachCached(attach, list.get(0).getFrom()) ? downloadedCounter + 1
							: downloadedCounter;
				}
			}
			
		} catch (SQLException e) {
			// On a query error the trace is printed and the count gathered so far, usually 0, is
			// returned.
			e.printStackTrace();
		}

		
		return downloadedCounter;
	}

	private boolean isAttachCached(Attach a, String email) {
		// Whether an attachment counts as downloaded depends on the profile login, the sender
		// address and the attachment itself.
		return AttachmentFiles.isAttachDownloaded(getInstrumentation()
				.getTargetContext(), getProfile().getLogin(), email, a);
	}

}
