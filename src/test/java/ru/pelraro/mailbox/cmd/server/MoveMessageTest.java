/*
 * Integration tests for MoveMessagesRequest on the mutable test account, whose credentials
 * override getLogin and getPassword. setUp picks a fixed message id according to which app package
 * is running. Tests move a freshly fetched, fixed or preselected message to folder 1 or 999 and
 * expect OK. One test first stores an empty auth token and expects NO_AUTH. moveMessages builds
 * and runs each request.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class MoveMessageTest extends ServerCommandTestBase {

    /**
     * Fixed id used by testMoveHardcodedMessage.
     */
    private static final String spareMessageId = "13833057290000000999";
    private static final int defaultFolderId = 1;
    private String currentMessageId;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        currentMessageId = chooseMessageId(0, 0L);
    }

    @Override
    public String getLogin() {
        return testAccounts.getMutableAccount().getUserName();
    }

    @Override
    protected String getPassword() {
        return testAccounts.getMutableAccount().getPassword();
    }

    public void testMoveExistingMessage() {
        // Sends a mail first so that getFirstMessageId has a message to return.
        sendTestMail();

        currentMessageId =  getFirstMessageId();
        MoveMessagesRequest request = moveMessages(defaultFolderId, currentMessageId);
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    public void testMoveToOtherFolder() {
        authorize();

        currentMessageId = getFirstMessageId();
        // Folder 999 is still expected to return OK.
        MoveMessagesRequest request = moveMessages(999, currentMessageId);
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    public void testMoveHardcodedMessage() {
        authorize();

        MoveMessagesRequest request = moveMessages(defaultFolderId, spareMessageId);
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    @Override
    protected void authorize() {
        ((Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile()))
                .execute();
    }

    public void testMoveWithoutAuth() {
        AccountManager accountManager = AccountManager.get(getInstrumentation().getContext());
        // Stores an empty token for the login so the request runs without usable auth.
        accountManager.setAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro", "");
        MoveMessagesRequest request = moveMessages(defaultFolderId, currentMessageId);
        assertEquals(ServerRequest.Status.NO_AUTH, request.getStatus());
    }

    private MoveMessagesRequest moveMessages(int folderId, String... message) {
        MoveMessagesRequest request = new MoveMessagesRequest(getInstrumentation().getTargetContext(), getMailboxContext(), folderId, message);
        request.execute();
        return request;
    }

    private String chooseMessageId(int num, long folderId) {
        String messageId = null;
        // The id depends on the running package; it is null when neither package check matches.
        if (isMailAppPackage()) {
            messageId = "13878755150000000353";
        } else if (isMyMailPackage()) {
            messageId = "13878755150000000012";
        }
        return messageId;
    }
}
