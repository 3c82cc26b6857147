/*
 * Integration tests for MoveToFolderRequest on the mutable test account. After authorizing, they
 * move a freshly sent message or fixed ids to folder 1 or 999 and expect OK. With the profile
 * reset to a wrong password, the expected status is NO_AUTH.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class MoveToFolderTest extends ServerCommandTestBase {

    private static final int testFolderId = 1;
    private static final String secondTestMessageId = "13833069120000000999";
    private static final String firstTestMessageId = "13833069120000000731";

    @Override
    public String getLogin() {
        return testAccounts.getMutableAccount().getUserName();
    }

    @Override
    protected String getPassword() {
        return testAccounts.getMutableAccount().getPassword();
    }

    public void testMoveMessageOk() {
        authorize();
        // Sends a mail so the first message id refers to an existing message.
        sendTestMail();

        MoveToFolderRequest request = moveMessages(testFolderId, getFirstMessageId());
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    public void testMoveUnknownMessage() {
        authorize();
        // An id that may be unknown, with folder 999, is still expected to return OK.
        MoveToFolderRequest request = moveMessages(999, firstTestMessageId);
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    public void testMoveSecondMessage() {
        authorize();
        MoveToFolderRequest request = moveMessages(testFolderId, secondTestMessageId);
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    public void testMoveWithoutAuth() {
        // Replaces the account with a wrong password before the request, so authorization fails.
        resetAccount(new MailboxProfile(getLogin(), "fakepassword"));
        MoveToFolderRequest request = moveMessages(testFolderId, firstTestMessageId);
        assertEquals(ServerRequest.Status.NO_AUTH, request.getStatus());
    }

    private MoveToFolderRequest moveMessages(int folderId, String... message) {
        // The constructor queues the subcommands; the status is read once execute returns.
        MoveToFolderRequest request = new MoveToFolderRequest(getInstrumentation().getTargetContext(), getMailboxContext(), folderId, message);
        request.execute();
        return request;
    }

}
