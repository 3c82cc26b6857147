/*
 * Runs CreateFolderRequest against the secondary account under several token states and checks the
 * status each state produces. authorize runs the TORNADO_MPOP strategy request for the secondary
 * profile without clearing tokens first. The tests then null or corrupt either the ru.pelraro
 * token or the mpop token to reach BAD_SESSION or NO_AUTH.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class CreateFolderAuthTest extends ServerCommandTestBase {

    public void testCreateFolder() {
        authorize();
        CreateFolderRequest createFolderRequest = new CreateFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(), "new name");
        createFolderRequest.execute();
        assertEquals(ServerRequest.Status.OK, createFolderRequest.getStatus());
        // A successful create must replace the initial -1 id with the server's id. That id is then
        // deleted so the account does not keep the test folder.
        assertTrue(-1L != createFolderRequest.getFolderId());

        DeleteFolderRequest deleteFolderRequest = new DeleteFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(),
                createFolderRequest.getFolderId());
        deleteFolderRequest.execute();
        assertEquals(ServerRequest.Status.OK, deleteFolderRequest.getStatus());
    }

    public void testCreateFolderBadSessionNoToken() {
        // Without the "ru.pelraro" token, creation cannot build its URL and must stop with
        // BAD_SESSION.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", null);
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", "asdf");
        CreateFolderRequest createFolderRequest = new CreateFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(), "new name");
        createFolderRequest.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, createFolderRequest.getStatus());
    }

    public void testCreateFolderBadSessionNullPassword() {
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", "daf");
        // A null mpop token alone is also expected to give BAD_SESSION, even though a "ru.pelraro"
        // token is present.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", null);
        CreateFolderRequest createFolderRequest = new CreateFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(), "new name");
        createFolderRequest.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, createFolderRequest.getStatus());
    }

    public void testCreateFolderNoAuthPassword() {
        authorize();
        // Both tokens are present after authorising but the ru.pelraro one is wrong, so the
        // expected result is NO_AUTH rather than BAD_SESSION.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro", "asdfasdf");
        CreateFolderRequest createFolderRequest = new CreateFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(), "new name");
        createFolderRequest.execute();
        assertEquals(ServerRequest.Status.NO_AUTH, createFolderRequest.getStatus());
    }

    public void testCreateFolderNoAuthToken() {
        authorize();
        // Same as above, but with the mpop token corrupted instead of the "ru.pelraro" one.
        setAuthToken(getSecondaryProfile().getLogin(), "ru.pelraro.mpop.token", "asdfasdf");
        CreateFolderRequest createFolderRequest = new CreateFolderRequest(getInstrumentation().getTargetContext(), getSecondaryContext(), "new name");
        createFolderRequest.execute();
        assertEquals(ServerRequest.Status.NO_AUTH, createFolderRequest.getStatus());
    }

    @Override
    protected void authorize() {
        // Builds the TORNADO_MPOP authorisation request for the secondary profile and runs it.
        // Unlike DeleteFolderAuthTest, this version does not clear existing tokens first.
        Command cmd = (Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(
                getInstrumentation().getTargetContext(), getSecondaryProfile());
        cmd.execute();
    }
}
