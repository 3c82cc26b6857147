/*
 * Runs DeleteFolderRequest against the secondary account and checks each outcome status. The cases
 * are access denied for the mutable account's protected folder, not-exist for an unknown id, and
 * BAD_SESSION or NO_AUTH for the token state each test sets up. authorize nulls both tokens before
 * running the TORNADO_MPOP strategy, so each authorised test starts from newly issued tokens.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class DeleteFolderAuthTest extends ServerCommandTestBase {

    /**
     * Read once from the shared test account data when the class loads; this protected folder is
     * the one the delete must be refused for.
     */
    private static final int deniedFolderId = testAccounts.getMutableAccount().getProtectedFolder().getFolderId();

    public void testDeleteFolderAccessDenied() {
        authorize();
        DeleteFolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                deniedFolderId);
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.FOLDER_ACCESS_DENIED, deleteFolderRequest.getStatus());
    }

    public void testDeleteFolderNotExist() {
        authorize();
        DeleteFolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                999L);
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.ERROR_FOLDER_NOT_EXIST, deleteFolderRequest.getStatus());
    }

    public void testDeleteFolderBadSession() {
        // A cleared "ru.pelraro" token with a fake mpop token must fail as BAD_SESSION before any
        // access check happens.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", null);
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", "asdf");
        // The request is typed as FolderRequest, which DeleteFolderRequest extends, and execute
        // and getStatus are called through that type.
        FolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                deniedFolderId);
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, deleteFolderRequest.getStatus());
    }

    public void testDeleteFolderBadSessionPassword() {
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", "daf");
        // The reverse setup, with a fake "ru.pelraro" token and no mpop token, must also fail as
        // BAD_SESSION.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", null);
        FolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                deniedFolderId);
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, deleteFolderRequest.getStatus());
    }

    public void testDeleteFolderNoAuth() {
        authorize();
        // After a fresh authorisation the ru.pelraro token is overwritten with a wrong value,
        // which must give NO_AUTH. The next test does the same to the mpop token.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", "asdfasdf");
        FolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                deniedFolderId);
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.NO_AUTH, deleteFolderRequest.getStatus());
    }

    public void testDeleteFolderNoAuthToken() {
        authorize();
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", "asdfasdf");
        FolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                deniedFolderId);
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.NO_AUTH, deleteFolderRequest.getStatus());
    }

    @Override
    protected void authorize() {
        // Both tokens are nulled first so the strategy request cannot reuse values that an earlier
        // test corrupted.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", null);
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", null);
        Command cmd = (Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(
                getInstrumentation().getTargetContext(), getSecondaryProfile());
        cmd.execute();
    }
}
