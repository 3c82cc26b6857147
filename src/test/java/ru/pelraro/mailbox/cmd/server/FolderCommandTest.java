/*
 * Exercises ClearFolderRequest and FolderLoginRequest on the current account, using one open
 * folder and one password-protected folder from the shared test data. createCommand builds and
 * executes a clear request on the test MailboxContext, so each test only reads the resulting
 * status. The protected folder is expected to clear only after a FolderLoginRequest on the same
 * context.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class FolderCommandTest extends ServerCommandTestBase {

    private static final int openFolderId = testAccounts.getCurrentAccount().getFolderToClean().getFolderId();
    private static final int lockedFolderId = testAccounts.getCurrentAccount().getFolderToCleanProtected().getFolderId();

    public void testCleanFolder() {
        authorize();
        ClearFolderRequest command = createCommand(openFolderId);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testCleanFolderBadSession() {
        AccountManager m = AccountManager.get(getInstrumentation().getContext());
        // A fake mpop token is set directly through AccountManager without authorising, which must
        // give BAD_SESSION.
        m.setAuthToken(new Account(testAccounts.getCurrentAccount().getUserName(), "com.my.mail"), "ru.pelraro.mpop.token", "fake:token");
        ClearFolderRequest command = createCommand(openFolderId);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    public void testCleanFolderMissingFolder() {
        authorize();
        // Folder id 9999 is expected to clear with OK rather than an error.
        ClearFolderRequest command = createCommand(9999);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    @Override
    protected void authorize() {
        Command cmd = (Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(
                getInstrumentation().getTargetContext(), getProfile());
        cmd.execute();
    }

    public void testFolderLogin() {
        authorize();
        FolderLogin session = new FolderLogin(lockedFolderId, getPassword());
        // The login stores the folder password in the same MailboxContext that createCommand uses,
        // which is what lets the following clear succeed.
        new FolderLoginRequest(getInstrumentation().getTargetContext(), getMailboxContext(), session).execute();
        ClearFolderRequest command = createCommand(lockedFolderId);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testFolderLoginDenied() {
        authorize();
        // Without a folder login first, the protected folder must be refused with
        // FOLDER_ACCESS_DENIED.
        ClearFolderRequest command = createCommand(lockedFolderId);
        assertEquals(ServerRequest.Status.FOLDER_ACCESS_DENIED, command.getStatus());
    }

    private ClearFolderRequest createCommand(int folderId) {
        ClearFolderRequest command = new ClearFolderRequest(getInstrumentation().getTargetContext(),
                getMailboxContext(), folderId);
        command.execute();
        return command;
    }
}
