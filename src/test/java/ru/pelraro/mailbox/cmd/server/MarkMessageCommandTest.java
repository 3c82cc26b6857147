/*
 * Tests that marking commands switch a message's new and flagged states on the server, checking
 * each change by reloading the folder list. setUp authorizes once and binds the mailbox context to
 * the current account's test folder. Each test reads the first fixture message's state, marks it
 * to the opposite state and checks, then marks it back and checks again. loadMessage finds the
 * message in a fresh list of up to 50, while markMessages sends the mark through a context built
 * with INITIAL_ID.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.MessageInfo;

public class MarkMessageCommandTest extends ServerCommandTestBase {

    /**
     * Folder id for the context used by markMessages; it differs from the test folder that
     * loadMessage reads from.
     */
    private static final int INITIAL_ID = 0;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Authorizing in setUp means every test and helper request runs in a session that already
        // exists.
        authorize();
        setContext(new MockMailContext(getProfile(), testAccounts.getCurrentAccount().getTestFolder().getFolderId()));
    }

    /**
     * Toggles twice so the message ends in the state it started in, whichever state that was.
     */
    public void testIsNewToggles() {
        int folderId = testAccounts.getCurrentAccount().getTestFolder().getFolderId();
        List<MessageInfo> mailList = testAccounts.getCurrentAccount().getTestFolder().getEmails(isMailAppPackage());
        String testMessageId = mailList.get(0).getMessageId();

        // loadMessage returns null when the id is not on the first 50 messages, which would fail
        // here with a NullPointerException.
        MailMessage mail = loadMessage(folderId, testMessageId);
        // For example, a message that starts new is marked seen (expect isNew false), then unseen
        // (expect true), so both directions are checked.
        if (mail.isNew()) {
            markMessages(MarkMessageCommand.MARK_SEEN, testMessageId);
            assertFalse(loadMessage(folderId, testMessageId).isNew());

            markMessages(MarkMessageCommand.MARK_UNSEEN, testMessageId);
            assertTrue(loadMessage(folderId, testMessageId).isNew());
        } else {
            markMessages(MarkMessageCommand.MARK_UNSEEN, testMessageId);
            assertTrue(loadMessage(folderId, testMessageId).isNew());

            markMessages(MarkMessageCommand.MARK_SEEN, testMessageId);
            assertFalse(loadMessage(folderId, testMessageId).isNew());
        }
    }

    public void testIsFlaggedToggles() {
        int folderId = testAccounts.getCurrentAccount().getTestFolder().getFolderId();
        List<MessageInfo> mailList = testAccounts.getCurrentAccount().getTestFolder().getEmails(isMailAppPackage());
        String testMessageId = mailList.get(0).getMessageId();

        MailMessage mail = loadMessage(folderId, testMessageId);
        // Same pattern for flags: a flagged message is unflagged then flagged again, an unflagged
        // one the reverse.
        if (mail.isFlagged()) {
            markMessages(MarkMessageCommand.MARK_UNFLAGGED, testMessageId);
            assertFalse(loadMessage(folderId, testMessageId).isFlagged());

            markMessages(MarkMessageCommand.MARK_FLAGGED, testMessageId);
            assertTrue(loadMessage(folderId, testMessageId).isFlagged());
        } else {
            markMessages(MarkMessageCommand.MARK_FLAGGED, testMessageId);
            assertTrue(loadMessage(folderId, testMessageId).isFlagged());

            markMessages(MarkMessageCommand.MARK_UNFLAGGED, testMessageId);
            assertFalse(loadMessage(folderId, testMessageId).isFlagged());
        }
    }

    // Reloads the folder from the server and returns the message with the given id
    private MailMessage loadMessage(final int folderId, String messageId) {
        MailListCommand request = new MailListCommand(getInstrumentation().getTargetContext(),
                new MockMailContext(getProfile(), folderId), 50, 0);
        request.execute();
        // Linear scan of the reloaded page; messageId goes first in equals, so messageId must not
        // be null, while a null getId() just fails to match.
        for (MailMessage message : request.getMessages()) {
            if (messageId.equals(message.getId())) {
                return message;
            }
        }
        // Reached when the id is not among the messages returned for this page of 50.
        return null;
    }

    private MarkMessageCommand markMessages(final int markType, String... source) {
        MarkMessageCommand request = new MarkMessageCommand(getInstrumentation().getTargetContext(),
                new MockMailContext(getProfile(), INITIAL_ID), markType, source);
        request.execute();
        return request;
    }
}
