/*
 * Tests that run AddressBookFetchCommand against a MockMailContext for the main profile and check
 * its Status. testFoldersLoad authorizes first, then expects OK and a contact count equal to
 * getPort() of the current test account. The two bad-session tests skip authorize and expect
 * BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class FoldersListTest extends ServerCommandTestBase {
    public void testFoldersLoad() {
        authorize();
        AddressBookFetchCommand cmd = loadFolders();
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        assertEquals(testAccounts.getCurrentAccount().getPort(), cmd.getContacts().size());
    }

    @Override
    protected void authorize() {
        Command cmd = (Command) Authorization.Api.TORNADO_MPOP.getStrategy()
                .createRequest(getInstrumentation().getTargetContext(), getProfile());
        cmd.execute();
    }

    public void testBadSession() {
        AddressBookFetchCommand cmd = loadFolders();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    public void testBadSessionRetry() {
        AddressBookFetchCommand cmd = loadFolders();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    /**
     * Builds the mock context with 0L and executes the command synchronously before returning it
     * for assertions.
     */
    private AddressBookFetchCommand loadFolders() {
        MockMailContext context = new MockMailContext(getProfile(), 0L);
        Context androidContext = getInstrumentation().getTargetContext();
        AddressBookFetchCommand cmd = new AddressBookFetchCommand(androidContext, context);
        cmd.execute();
        return cmd;
    }
}
