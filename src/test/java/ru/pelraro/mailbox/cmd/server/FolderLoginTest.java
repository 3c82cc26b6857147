/*
 * Runs FolderLoginRequest on folders of the current test account and checks its status in four
 * cases: correct password, wrong password, unknown folder and no session.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class FolderLoginTest extends ServerCommandTestBase {

    private static final int unprotectedFolderId = testAccounts.getCurrentAccount().getTestFolder().getFolderId();
    private static final int protectedFolderId = testAccounts.getCurrentAccount().getProtectedFolder().getFolderId();

    public void testFolderLoginCorrectPassword() {
        authorize();
        FolderLoginRequest command = createFolderLoginCommand(protectedFolderId,
                getPassword());
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testFolderLoginFakePassword() {
        authorize();
        // A wrong password on a folder without protection is still accepted with OK.
        FolderLoginRequest command = createFolderLoginCommand(unprotectedFolderId,
                "fakepassword");
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testFolderLoginMissingFolder() {
        authorize();
        // Folder 9999 is used as a nonexistent folder, so the login must end with ERROR even after
        // authorising.
        FolderLoginRequest command = createFolderLoginCommand(9999, "fakepassword");
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }

    public void testFolderLoginBadSession() {
        // No authorize call is made here, so the same request must fail with BAD_SESSION.
        FolderLoginRequest command = createFolderLoginCommand(9999, "fakepassword");
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    /**
     * Wraps the id and password in a FolderLogin and executes the request, so each test only has
     * to read the status.
     */
    private FolderLoginRequest createFolderLoginCommand(int folderId, String password) {
        FolderLogin folderLogin = new FolderLogin(folderId, password);
        FolderLoginRequest command = new FolderLoginRequest(getInstrumentation().getTargetContext(), getMailboxContext(),
                folderLogin);
        command.execute();
        return command;
    }
}
