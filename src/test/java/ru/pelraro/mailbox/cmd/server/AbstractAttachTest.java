/*
 * Base for attachment tests against a live server. setUp writes a small text file into the app's
 * private files directory, and helpers wrap that file as a local-file attachment entry.
 * sendMessageWithAttach and sendMessageWithIds each run three commands in order: a stub that
 * yields a bundle id for the message, an upload or removal of the attachment, and a send of the
 * draft under that bundle id. Each helper returns the middle command so subclasses can assert on
 * it. Tests log in with the mutable test account.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public abstract class AbstractAttachTest extends ServerCommandTestBase{

	private static final String FILE_NAME = "attachment.txt";

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Runs after super.setUp so the instrumentation context is ready; each run overwrites the
		// file with the same 12 bytes.
		createAttachmentFile();
	}

	private void createAttachmentFile() {
		FileOutputStream fout;
		try {
			fout = this.getInstrumentation().getTargetContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			fout.write("Hello world!".getBytes());
			fout.close();
		} catch (Exception e) {
			// A write failure is only printed; the later size and URI helpers then throw
			// IllegalStateException because the file is missing.
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the location where openFileOutput placed the file: the files directory plus "/"
	 * plus the file name.
	 */
	private String getAttachmentPath() {
		return this.getInstrumentation().getTargetContext().getFilesDir().getAbsolutePath() + "/" + FILE_NAME;
	}

	/**
	 * Returns 12 for the file written in setUp, and throws rather than returning 0 when the file
	 * is absent.
	 */
	private long getAttachmentSize() {
		File file = new File(getAttachmentPath());
		if (file.exists()) {
			return file.length();
		} else {
			throw new IllegalStateException("Attachment file not found");
		}
	}

	/**
	 * The entry carries both the absolute path and a file: URI derived from that same path.
	 */
	protected MailAttacheEntry createAttachEntry() {
		MailAttacheEntry attachEntry = new MailAttacheEntryLocalFile(getInstrumentation().getTargetContext(),
				getAttachmentSize(), FILE_NAME, getAttachmentPath());
		attachEntry.setUri(getAttachmentUri());
		return attachEntry;
	}

	private String getAttachmentUri() {
		File file = new File(getAttachmentPath());
		if (file.exists()) {
			return file.toURI().toString();
		} else {
			throw new IllegalStateException("Attachment file not found");
		}
	}

	/**
	 * Login and password both come from the mutable account, so these tests run against the
	 * account they are allowed to change.
	 */
	@Override
	public String getLogin() {
		return testAccounts.getMutableAccount().getUserName();
	}

	@Override
	protected String getPassword() {
		return testAccounts.getMutableAccount().getPassword();
	}
	
	/**
	 * Records only whether onProgress fired at least once; the progress values are ignored.
	 */
	protected class AttachCallbackListener implements UploadAttachmentCmd.UploadProgressListener{

		boolean called = false;

		@Override
		public void onProgress(MailAttacheEntry entry, int value, int size) {
			called = true;
		}
		
		public boolean isCalled(){
			return called;
		}
		
	}
	
	/**
	 * Order matters: the stub must execute first, because its handleBadSession value is the bundle
	 * id that both the upload and the send use. The message id is null when the folder is empty.
	 * The send's status is not checked.
	 */
	protected UploadAttachmentCmd sendMessageWithAttach(MailAttacheEntry entry, AttachCallbackListener listener){
		String id = loadMessageId();
		ServerCommandStub createMessageStub = new ServerCommandStub(getInstrumentation()
		        .getTargetContext(), getMailboxContext(), id);
		createMessageStub.execute();

		UploadAttachmentCmd uploadCmd = new UploadAttachmentCmd(getInstrumentation().getTargetContext(),
				getMailboxContext(), createMessageStub.handleBadSession(), entry,
				new Handler(), listener);
		uploadCmd.execute();
		
		SendMailParameters.Builder messageFields = new DraftEditSendMailParameters.Builder();
		messageFields.setBundleMessageId(createMessageStub.handleBadSession()).setMessageBody("body")
		.setSubject("subject").setSendingModeMessageId(id).setHtml(false);

		SendMailParameters params = messageFields.build(getInstrumentation()
		        .getTargetContext(), getMailboxContext());
		SendMessageCommand sendCmd = new SendMessageCommand(getInstrumentation()
		        .getTargetContext(), getMailboxContext(), params);
		sendCmd.execute();
		return uploadCmd;
	} 
	
	/**
	 * Runs the same three steps, but the middle step removes attachId from messageId, and
	 * messageId also serves as the sending-mode id.
	 */
	protected RemoveAttachmentCommand sendMessageWithIds(String messageId, String attachId){
		ServerCommandStub createMessageStub = new ServerCommandStub(getInstrumentation()
		        .getTargetContext(), getMailboxContext(), messageId);
		createMessageStub.execute();

		RemoveAttachmentCommand uploadCmd = new RemoveAttachmentCommand(getInstrumentation().getTargetContext(),
				getMailboxContext(), messageId, attachId);
		uploadCmd.execute();
		
		SendMailParameters.Builder messageFields = new DraftEditSendMailParameters.Builder();
		messageFields.setBundleMessageId(createMessageStub.handleBadSession()).setMessageBody("body")
		.setSubject("subject").setSendingModeMessageId(messageId).setHtml(false);

		SendMailParameters params = messageFields.build(getInstrumentation()
		        .getTargetContext(), getMailboxContext());
		SendMessageCommand sendCmd = new SendMessageCommand(getInstrumentation()
		        .getTargetContext(), getMailboxContext(), params);
		sendCmd.execute();
		return uploadCmd;
	}


	@Override
	protected String loadMessageId() {
		// Loads folder 500001 and fails the test unless the status is OK; an empty message list
		// yields null rather than an exception.
		CheckNewEmailsCommand cmd = loadMessages(500001);
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
		String messageId = cmd.getMessages().size() > 0 ? ((MailMessage) cmd.getMessages().get(0)).getId() : null;
		return messageId;
	}

}
