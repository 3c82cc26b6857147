/*
 * Checks the abjs server command: after authorize() it must return OK with a non-null hash, and
 * without a session it must return BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class AbjsCommandTest extends ServerCommandTestBase {

    public void testAbjsHashReturned() {
        authorize();

        AbjsCommand abjsCommand = newAbjsCommand();
        assertEquals(ServerRequest.Status.OK, abjsCommand.getStatus());
        assertNotNull(abjsCommand.getAbjsHash());
    }

    /**
     * Runs without authorize(), so the missing session must produce BAD_SESSION.
     */
    public void testBadSession() {
        AbjsCommand command = newAbjsCommand();
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private AbjsCommand newAbjsCommand() {
        AbjsCommand command = new AbjsCommand(getInstrumentation().getTargetContext(), getMailboxContext());
        // The tests read status and hash as soon as this returns, so they rely on execute()
        // finishing the request first.
        command.execute();
        return command;
    }
}
