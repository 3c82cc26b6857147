/*
 * Instrumented tests that send FolderRequest renames for the secondary profile of a live test
 * account and check the resulting Status. Successful renames are followed by a second request that
 * restores the original name. authorize() clears both stored tokens and runs the TORNADO_MPOP
 * authorization request, while the failure tests put chosen token values in place directly.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class FolderRenameTest extends ServerCommandTestBase {
    /**
     * Id of the mutable account's protected folder, read once when the class loads.
     */
    private static final int folderId = testAccounts.getMutableAccount().getProtectedFolder().getFolderId();

    /**
     * Renames the test folder and then renames it back, so the account is unchanged when both
     * requests succeed.
     */
    public void testRenameFolder() {
        authorize();
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), testAccounts.getMutableAccount().getTestFolder().getFolderId(), "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        FolderRequest cmd2 = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), testAccounts.getMutableAccount().getTestFolder().getFolderId(),
                testAccounts.getMutableAccount().getTestFolder().getFolderName());
        cmd2.execute();
        assertEquals(ServerRequest.Status.OK, cmd2.getStatus());
    }

    /**
     * Id 999 is expected not to exist on the test account.
     */
    public void testRenameMissingFolder() {
        authorize();
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), 999L, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.ERROR_FOLDER_NOT_EXIST, cmd.getStatus());
    }

    /**
     * Logs into the protected folder with the profile password before renaming. The login status
     * is not asserted, only the renames.
     */
    public void testRenameWithNewFolder() {
        authorize();
        FolderLogin login = new FolderLogin(folderId, getSecondaryProfile().getPassword());
        FolderLoginRequest loginCmd = new FolderLoginRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), login);
        loginCmd.execute();
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        FolderRequest cmd2 = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, testAccounts.getMutableAccount().getProtectedFolder().getFolderName());
        cmd2.execute();
        assertEquals(ServerRequest.Status.OK, cmd2.getStatus());
    }

    /**
     * The same rename as the previous test but without the folder login, so the server refuses it.
     */
    public void testRenameAccessDenied() {
        authorize();
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.FOLDER_ACCESS_DENIED, cmd.getStatus());
    }

    public void testRenameBadSessionNoToken() {
        // With the "ru.pelraro" token cleared and only a bogus mpop token present, the command cannot
        // build a session and reports BAD_SESSION.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", null);
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", "asdf");
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    public void testRenameBadSessionNoLogin() {
        // This is the mirror case: the mpop token is missing while "ru.pelraro" holds junk, which
        // still gives BAD_SESSION and not NO_AUTH.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", "daf");
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", null);
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    public void testRenameNoAuth() {
        authorize();
        // A valid authorization is overwritten with a junk "ru.pelraro" token, so the server rejects
        // it with NO_AUTH.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", "asdfasdf");
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.NO_AUTH, cmd.getStatus());
    }
    /**
     * Mirror of testRenameNoAuth: after a real authorization only the mpop token is replaced with
     * junk, and NO_AUTH is expected.
     */
    public void testRenameNoAuthToken() {
        authorize();
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", "asdfasdf");
        FolderRequest cmd = new FolderRequest(getInstrumentation().getTargetContext(),
                getSecondaryContext(), folderId, "changed name");
        cmd.execute();
        assertEquals(ServerRequest.Status.NO_AUTH, cmd.getStatus());
    }

    @Override
    protected void authorize() {
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", null);
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", null);
        Command cmd = (Command) Authorization.Api.TORNADO_MPOP.getStrategy()
                .createRequest(getInstrumentation().getTargetContext(), getSecondaryProfile());
        cmd.execute();
    }
}
