/*
 * Runs MailListCommand against a live test account. It covers paging, folder counts,
 * protected-folder access, a missing folder and an unauthorized session. Each test authorizes
 * first unless it checks the session error, then builds the command through requestMessages. That
 * helper puts the folder id into a mock mailbox context, so the constructor without a folder
 * argument picks it up.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class MailListCommandTest extends ServerCommandTestBase {

    /**
     * Folder ids and expected sizes come from the configured test account, so these assertions
     * depend on that account's contents.
     */
    private static final int INBOX_ID = testAccounts.getCurrentAccount().getTestFolder().getFolderId();
    private static final int OTHER_FOLDER_ID = testAccounts.getCurrentAccount().getProtectedFolder().getFolderId();

    public void testFirstPageLoads() {
        authorize();
        MailListCommand request = requestMessages(0, 50, 0);

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertTrue(request.getMessages().size() > 0);
        // The second check implies the first, so folder 0 of the account must hold at least three
        // messages.
        assertTrue(request.getMessages().size() >= 3);
    }

    public void testFullPageCount() {
        authorize();
        MailListCommand request = requestMessages(INBOX_ID, 50, 0);

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertTrue(request.getMessages().size() > 0);
        assertEquals(testAccounts.getCurrentAccount().getTestFolder().getFolderSize(), request.getMessages().size());
    }

    public void testSyncedFolderCount() {
        authorize();
        // Logging into the protected folder first is what turns the access-denied case below into
        // a successful listing.
        new FolderLoginRequest(getInstrumentation().getTargetContext(), getMailboxContext(),
                new FolderLogin(OTHER_FOLDER_ID, getPassword())).execute();

        MailListCommand request = requestMessages(OTHER_FOLDER_ID, 50, 0);

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertTrue(request.getMessages().size() > 0);
        assertEquals(testAccounts.getCurrentAccount().getProtectedFolder().getFolderSize(),
                request.getMessages().size());
    }

    public void testAccessDenied() {
        authorize();
        // Without that folder login, the same request is expected to report access denied.
        MailListCommand request = requestMessages(OTHER_FOLDER_ID, 50, 0);

        assertEquals(ServerRequest.Status.FOLDER_ACCESS_DENIED, request.getStatus());
    }


    public void testMissingFolder() {
        authorize();
        // The argument order is folder, count, start, so this asks for zero messages from offset
        // 50. The expected status is the one handleResult sets when the id is absent from the
        // folder list.
        MailListCommand request = requestMessages(9999, 0, 50);

        assertEquals(ServerRequest.Status.ERROR_FOLDER_NOT_EXIST, request.getStatus());
    }

    public void testBadSession() {
        // no authorize()
        MailListCommand request = requestMessages(0, 0, 50);

        assertEquals(ServerRequest.Status.BAD_SESSION, request.getStatus());
    }

    /**
     * The parameter order here is folder, count, start. The command's own constructor takes count
     * before start and no folder.
     */
    private MailListCommand requestMessages(final int folderId, final int count, final int startMessage) {
        MailListCommand request = new MailListCommand(
                getInstrumentation().getTargetContext(),
                new MockMailContext(getProfile(), folderId),
                count, startMessage);
        request.execute();
        return request;
    }

}
