/*
 * Instrumentation tests that run FolderLogoutCommand on a test account and check its final status.
 * They expect OK after authorize, OK after a folder login, and BAD_SESSION when no account was
 * authorized.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class FolderLogoutCommandTest extends ServerCommandTestBase {

    public void testLogoutSucceeds() {
        authorize();

        FolderLogoutCommand folderLogoutCommand = newLogoutCommand();
        assertEquals(ServerRequest.Status.OK, folderLogoutCommand.getStatus());
    }

    public void testLogoutAfterLogin() {
        ru.pelraro.util.AccountSettings testEnv = testAccounts.getCurrentAccount();
        int folderId = testEnv.getTestFolder().getFolderId();
        String folderPassword = "<folder-password>";

        authorize();

        // Logs into the test folder first, so the logout has an active folder login to end.
        FolderLoginRequest folderLoginRequest = new FolderLoginRequest(getInstrumentation().getTargetContext(), getMailboxContext(), new FolderLogin(folderId, folderPassword));
        folderLoginRequest.execute();

        FolderLogoutCommand folderLogoutCommand = newLogoutCommand();
        assertEquals(ServerRequest.Status.OK, folderLogoutCommand.getStatus());
    }

    /**
     * Skips authorize(), and expects the status that executeWithRetries sets when a
     * BadSessionException escapes a fetch.
     */
    public void testLogoutWithBadSession() {
        FolderLogoutCommand command = newLogoutCommand();
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    /**
     * Runs the command and returns it; callers read getStatus as soon as execute returns.
     */
    private FolderLogoutCommand newLogoutCommand() {
        FolderLogoutCommand command = new FolderLogoutCommand(getInstrumentation().getTargetContext(), getMailboxContext());
        command.execute();
        return command;
    }

}
