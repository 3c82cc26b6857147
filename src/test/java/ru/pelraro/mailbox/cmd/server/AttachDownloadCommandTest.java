/*
 * Instrumentation tests for downloading a message attachment. setUp picks the fourth message of
 * the current account's test folder and installs a mock mail context for that folder. hasAccount
 * loads the message content and returns its first attachment, and runAttachRequest downloads it
 * into the app's files directory. The cases cover a normal download checked by image size, a
 * download under a fixed message id, and a download after the stored auth token has been blanked.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.MessageInfo;

public class AttachDownloadCommandTest extends ServerCommandTestBase
{
	private static final String TAG = "AttachRequestCommandTest";

	private static final String FIXED_ID  = "13841714530000000999";
	/**
	 * Holds the test folder's id, read once when the class loads and used for both the mock
	 * context and message loading.
	 */
	private static final int accountId = testAccounts.getCurrentAccount().getTestFolder().getFolderId();

	private String messageId = "";

	@Override
	public void setUp() throws Exception
	{
		super.setUp();

		List<MessageInfo> msgList = testAccounts.getCurrentAccount().getTestFolder().getEmails(isMailAppPackage());
		// Index 3 requires at least four messages in the test folder; otherwise get throws and
		// setUp fails.
		messageId = msgList.get(3).getMessageId();
		Log.e(TAG, "message ID = " + messageId);
		setContext(new MockMailContext(getProfile(), accountId));
	}

	public void testAttachDownload()
	{
	    loadMessages(testAccounts.getCurrentAccount().getTestFolder().getFolderId());

		// hasAccount asserts that the message has an attachment before the download runs.
		AttachDownloadCmd attachCmd = runAttachRequest(hasAccount(messageId), messageId);
		assertEquals(ServerRequest.Status.OK, attachCmd.getStatus());

		// The download is expected to land as mail.png in the files directory, as a 379 by 203
		// image.
		File file = new File(this.getInstrumentation().getTargetContext().getFilesDir().getAbsolutePath() + "/" + "mail.png");
		BufferedInputStream bis = null;

		try
		{
			bis = new BufferedInputStream(new FileInputStream(file));
			Bitmap bitmap = BitmapFactory.decodeStream(bis);
			assertEquals(203, bitmap.getHeight());
			assertEquals(379, bitmap.getWidth());
		}
		catch(FileNotFoundException e)
		{
			// A missing file is only logged, and the size assertions are then skipped.
			Log.e(TAG, "Attachment file not found", e);
		}
		finally
		{
			if (bis != null){
				try {
					bis.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
				}
			}
		}
	}

	public void testLoadMessageWithFixedId()
	{
		authorize();

		// The attachment comes from the setUp message, but the download names FIXED_ID, and OK is
		// still expected.
		AttachDownloadCmd attachCmd = runAttachRequest(hasAccount(messageId), FIXED_ID);
		assertEquals(ServerRequest.Status.OK, attachCmd.getStatus());
	}

	public void testBadSession()
	{
		authorize();

        Attach attachEntry =  hasAccount(messageId);
		final AccountManager manager = AccountManager.get(getInstrumentation().getContext());
		final Account account = new Account(getProfile().getLogin(), "com.my.mail");
		// The attachment is fetched before this line, while the session is still valid. Blanking
		// the stored token for the profile's account must then make the download report
		// BAD_SESSION.
		manager.setAuthToken(account, "ru.pelraro", "");

		AttachDownloadCmd  attachCmd = runAttachRequest(attachEntry, messageId);
		assertEquals(ServerRequest.Status.BAD_SESSION, attachCmd.getStatus());
	}

	private AttachDownloadCmd runAttachRequest(Attach attach, String messageId) {
		AttachDownloadCmd attachCmd = new AttachDownloadCmd(getInstrumentation().getTargetContext(), new Handler(), getMailboxContext(), attach, "", messageId, this.getInstrumentation().getTargetContext().getFilesDir().getAbsolutePath());
		attachCmd.execute();
		return attachCmd;
	}

	private Attach hasAccount(String mesId)
	{
	    MailMessageContent msg = loadContent(mesId);

		Log.e(TAG, "message loaded = " + msg);
		Log.e(TAG, "message Subject = " + msg.getSubject());

	    Iterator<Attach> i = msg.getAttachList().iterator();
	    assertTrue(i.hasNext());
	    return i.next();
	}
}
