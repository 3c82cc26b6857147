/*
 * Sends mail through ComplexSendMessage against a live server and asserts the resulting
 * ServerRequest status, using the current test account both to log in and as the recipient. Most
 * tests fill a SendMailParameters.Builder, build it with the instrumentation target context and a
 * MockMailContext wrapping a profile, take the command from getCommand, execute it, and then read
 * getStatus. The no-auth path goes through three nested subclasses. TestSendMailParameters creates
 * the nested SendMessageCommand, whose sendWithMode queues SendMessageRequest. SendMessageRequest
 * builds the sentmsg URI itself and leaves authorizeUri empty. The nested class reuses the name
 * SendMessageCommand, so the server class of that name is always written fully qualified.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.send.ComplexSendMessage;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.mailbox.content.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

/**
 * Instrumentation tests that send real messages with the test account and check the returned
 * status.
 */
@Log.LogConfig(level = Log.Level.D, tag = "SendMessageCmdTest")
public class SendMessageTest extends ServerCommandTestBase {

	private static final Log LOG = Log.forClass(SendMessageTest.class);

	@Override
	protected String getLogin() {
		// The same user name also serves as the To, Cc and Bcc address in the tests, so every
		// message is sent back to the test mailbox.
		return testAccounts.getCurrentAccount().getUserName();
	}

	@Override
	protected String getPassword() {
		return testAccounts.getCurrentAccount().getPassword();
	}

	/**
	 * Every send needs an attachments editor and a progress handler, even with no attachments.
	 */
	private SendMailParameters.Builder createParametersBuilder() {
		SendMailParameters.Builder builder = new SendMailParameters.Builder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>()));
		// A Handler built with no arguments binds to the calling thread's Looper, so the tests
		// must run on a thread that has one.
		builder.setProgressHandler(new Handler());
		return builder;
	}

	private ComplexSendMessage sendMessage(SendMailParameters.Builder builder) {
	    // Uses the base class's profile, so the command runs with the credentials from getLogin
	    // and getPassword.
	    return sendMessageAs(builder, getProfile());
	}

	/**
	 * Builds the command with a mock mail context for the given profile and runs it synchronously.
	 */
	private ComplexSendMessage sendMessageAs(SendMailParameters.Builder builder, MailboxProfile profile) {
		// build is overridable, as TestSendMailParametersBuilder shows, so the command that
		// getCommand returns depends on which builder subclass the caller passes in.
		ComplexSendMessage command = builder.build(getInstrumentation().getTargetContext(), new MockMailContext(profile, 0L)).getCommand();
		command.execute();
		return command;
	}

    /**
     * A minimal text message with a To, subject and body, used as the baseline for the other
     * cases.
     */
    public void testSendPlainMessage() {
        SendMailParameters.Builder builder = createParametersBuilder();
        builder.setMessageBody("email body").setSubject("subject").setCaptcha("")
                .setTo(getLogin());
        ComplexSendMessage command = sendMessage(builder);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

	public void testSendHtmlMessage() {
		SendMailParameters.Builder builder = createParametersBuilder();
		// setHtml(true) makes the body markup be sent as HTML instead of plain text.
		builder.setMessageBody("<center>centered message</center>").setSubject("html message").setCaptcha(
				"").setTo(getLogin()).setHtml(true);
		ComplexSendMessage command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testForwardMessage() {
		// Forward and reply tests depend on a message with this id existing in the test mailbox.
		SendMailParameters.Builder builder = new ForwardSendMailParameters.Builder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>()))
			.setProgressHandler(new Handler()).setSendingModeMessageId("13830478530000000698").setTo(getLogin()).setHtml(
			true);
		ComplexSendMessage command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testSendWithCcBcc() {
		SendMailParameters.Builder builder = createParametersBuilder();
		// To, Cc and Bcc all hold the same address, so one message reaches the test account
		// through all three fields.
		builder.setMessageBody("email body").setSubject("cc").setCaptcha("").setCc(getLogin()).setBcc(
				getLogin()).setTo(getLogin());
		ComplexSendMessage command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	/**
	 * Sending with only Cc and Bcc set is still expected to succeed.
	 */
	public void testCcWithoutTo() {
		SendMailParameters.Builder builder = createParametersBuilder();
		builder.setMessageBody("email body").setSubject("cc without to").setCaptcha("")
				.setCc(getLogin()).setBcc(getLogin());
		ComplexSendMessage command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testReplyMessage() {
		// The reply carries only a Cc and no To, while it names the same message id as the forward
		// test.
		SendMailParameters.Builder builder = new ReplySendMailParameters.Builder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>()))
			.setProgressHandler(new Handler())
			.setSendingModeMessageId("13830478530000000698")
			.setMessageBody("email body")
			.setSubject("reply to 13830478530000000698")
			.setCaptcha("")
			.setCc(getLogin());
		ComplexSendMessage command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	/**
	 * Sets empty auth tokens for three security token types before sending; the send is still
	 * expected to succeed.
	 */
	public void testSendWithAuthTokens() {
		AccountManager manager = AccountManager.get(getInstrumentation().getTargetContext());
		// All three tokens are set on the test login's account in the AccountManager of the target
		// context before the command is built.
		manager.setAuthToken(new Account(getLogin(), "com.my.mail"),
				"ru.pelraro.security.bounce", "");
		manager.setAuthToken(new Account(getLogin(), "com.my.mail"),
				"ru.pelraro.security.move", "");
		manager.setAuthToken(new Account(getLogin(), "com.my.mail"),
				"ru.pelraro.security.sent", "");

		// This is the same message as in testSendHtmlMessage, so only the stored tokens differ
		// between the two tests.
		SendMailParameters.Builder builder = createParametersBuilder();
		builder.setMessageBody("<center>centered message</center>").setSubject("html message").setCaptcha(
				"").setTo(getLogin()).setHtml(true);
		ComplexSendMessage command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	/**
	 * Sends through a request that skips URI authorization, so the server must answer NO_AUTH.
	 */
	public void testSendWithoutAuth() {
		authorize();
		// Runs a stub command with a loaded message id before the unauthorized send.
		new ServerCommandStub(getInstrumentation().getTargetContext(), getMailboxContext(), loadMessageId()).execute();
		
		// This builder's build returns TestSendMailParameters, so the parameters, not the builder,
		// carry the no-auth behaviour.
		TestSendMailParameters.TestSendMailParametersBuilder builder = new TestSendMailParameters.TestSendMailParametersBuilder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>()))
			.setProgressHandler(new Handler())
			.setSubject("subject")
			.setCaptcha("")
			.setTo(getLogin());
		// The parameters are built with the base class's mailbox context, not a MockMailContext.
		SendMailParameters parameters = builder.build(getInstrumentation().getTargetContext(), getMailboxContext());
		// The request is built directly from the parameters, so it skips the queue of
		// ComplexSendMessage and its status can be read straight after execute.
		ru.pelraro.mailbox.cmd.server.SendMessageCommand request = new SendMessageRequest(getInstrumentation().getTargetContext(), getMailboxContext(), parameters);		
		request.execute();
		assertEquals(ServerRequest.Status.NO_AUTH, request.getStatus());
	}
	
	/**
	 * A profile with a wrong password must make the send fail with NO_AUTH.
	 */
	public void testNoAuthProfile() {
	    MailboxProfile profile = new MailboxProfile(getLogin(), "fakepassword");
        SendMailParameters.Builder builder = createParametersBuilder();
        builder.setMessageBody("no_auth email").setSubject("no_auth subject").setCaptcha("")
                .setTo(getLogin());
        // Resets the account to this profile so the wrong password is the one actually used.
        resetAccount(profile);
        // Passes the wrong-password profile explicitly, because sendMessage would use getProfile.
        ComplexSendMessage command = sendMessageAs(builder, profile);
        assertEquals(ServerRequest.Status.NO_AUTH, command.getStatus());
	}

	/**
	 * Parameters whose command sends through SendMessageRequest, the request without
	 * authorization.
	 */
	private static class TestSendMailParameters extends SendMailParameters {
	

		/**
		 * Only TestSendMailParametersBuilder creates this, passing itself so the superclass can
		 * copy its fields.
		 */
		protected TestSendMailParameters(TestSendMailParametersBuilder builder, Context context, MailboxContext mailboxContext) {
			super(builder, context, mailboxContext);
		}

		public static class TestSendMailParametersBuilder extends SendMailParameters.Builder
		{
			@Override
			public SendMailParameters build( Context context, MailboxContext mailboxContext) {
				return new TestSendMailParameters(this, context, mailboxContext);
			}
		}		
		
		@Override
		protected ComplexSendMessage createCommand( Context context, MailboxContext mailboxContext) {
			// Returns the nested SendMessageCommand, not the server class of the same name, which
			// sends the mail through SendMessageRequest.
			return new SendMessageCommand(context, mailboxContext, this);
		}
		
	}

	/**
	 * A server send request whose URI carries no session authorization, so the server is expected
	 * to reject it.
	 */
	private static class SendMessageRequest extends ru.pelraro.mailbox.cmd.server.SendMessageCommand {

		protected SendMessageRequest(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
			super(context, mailboxContext, parameters);
		}
	
		@Override
	    protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
			// builderNoAuth points to the same builder object, so every append changes the builder
			// the caller passed in.
			Uri.Builder builderNoAuth = builder;
			// Adds the sentmsg path under cgi-bin with both ajax flags set to 1.
			builderNoAuth.appendPath("cgi-bin").appendPath("sentmsg").appendQueryParameter("ajaxmode", "1").appendQueryParameter("ajax_call", "1");
			// Both form parameters are appended with no value, so nothing here comes from the
			// session.
			builderNoAuth.appendQueryParameter("form_sign", "").appendQueryParameter("form_token", ""); 
			return builderNoAuth.build();
	    }
		
		/**
		 * Left empty so that no authorization is added to the URI; this override therefore never
		 * throws BadSessionException.
		 */
		@Override
		protected void authorizeUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
		}

	}
	
	private static class SendMessageCommand extends ComplexSendMessage {

		public SendMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
			super(context, mailboxContext, parameters);
		}
	
		/**
		 * Replaces the mode-based choice of the superclass, so forward or reply settings in the
		 * parameters have no effect here.
		 */
		@Override
		protected void sendWithMode() {
			// Always sends through the unauthorized request, whatever mode the parameters ask for.
			addCommand(new SendMessageRequest(mContext, getMailboxContext(), params));
		}
		
	}	

	
}
