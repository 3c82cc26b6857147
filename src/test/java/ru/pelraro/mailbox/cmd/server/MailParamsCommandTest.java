/*
 * Tests the command that fetches one message's parameters, checking its status and attachment list
 * against fixture messages from the current account's test folder. setUp binds the mailbox context
 * to that folder, and requestParams hands getMailboxContext() to each new command. Most tests
 * authorize, pick a fixture message by index, execute the command and read its status and
 * attachments field.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.MessageInfo;

public class MailParamsCommandTest extends ServerCommandTestBase {

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The folder id is the same test folder whose fixture emails the tests take message ids
        // from.
        setContext(new MockMailContext(getProfile(), testAccounts.getCurrentAccount().getTestFolder().getFolderId()));
    }

    /**
     * Uses the TORNADO_MPOP auth command even though the command under test declares LEGACY_MPOP.
     */
    @Override
    protected void authorize() {
        ((Command) Authorization.Api.TORNADO_MPOP.getStrategy()
                .createRequest(getInstrumentation().getTargetContext(), getProfile())).execute();
    }

    public void testNoAttachments() {
        authorize();


        // Relies on fixture order: message 0 has no attachments and message 1 has some.
        List<MessageInfo> messages = testAccounts.getCurrentAccount().getTestFolder().getEmails(isMailAppPackage());
        MessageInfo testMessage = messages.get(0);
        MailParamsCommand request = requestParams(testMessage.getMessageId());

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        // A message without attachments leaves the attachments field null, not an empty list, so
        // the check is assertNull rather than a size of zero.
        assertNull(request.attachments);
    }

    public void testAttachmentsCount() {
        authorize();

        List<MessageInfo> messages = testAccounts.getCurrentAccount().getTestFolder().getEmails(isMailAppPackage());
        MessageInfo testMessage = messages.get(1);
        MailParamsCommand request = requestParams(testMessage.getMessageId());

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertNotNull(request.attachments);
        // The expected size comes from the fixture entry for message 1, so editing that fixture
        // message changes this expectation too.
        assertEquals(testMessage.getAttachmentCount(), request.attachments.size());
    }

    public void testUnknownMessage() {
        authorize();

        // An unknown id still returns OK; the status does not mark missing messages.
        MailParamsCommand request = requestParams("13833037600000000999");

        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    /**
     * Runs without authorize() and blanks the stored token so the request reports NO_AUTH.
     */
    public void testNoAuthToken() {
        List<MessageInfo> messages = testAccounts.getCurrentAccount().getTestFolder().getEmails(isMailAppPackage());
        // Index 3 needs the fixture folder to hold at least four messages, or get throws before
        // any request is sent.
        MessageInfo testMessage = messages.get(3);

        final Account account = new Account(getProfile().getLogin(), "com.my.mail");
        // The AccountManager comes from getContext(), the test package context, while the command
        // itself is built with getTargetContext().
        AccountManager am = AccountManager.get(getInstrumentation().getContext());
        am.setAuthToken(account, "ru.pelraro", "");

        MailParamsCommand request = requestParams(testMessage.getMessageId());
        assertEquals(ServerRequest.Status.NO_AUTH, request.getStatus());
    }

    private MailParamsCommand requestParams(String messageId) {
        MailParamsCommand request = new MailParamsCommand(getInstrumentation().getTargetContext(), getMailboxContext(),
                messageId);
        // execute() finishes before the command is returned, so callers read status and
        // attachments straight from the result.
        request.execute();
        return request;
    }
}
