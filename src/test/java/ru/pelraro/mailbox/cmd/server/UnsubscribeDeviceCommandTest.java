/*
 * Checks that device unsubscription reports OK with prior authorization, without it, and after the
 * account is reset with a wrong password, which fits a command that sends no credentials.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UnsubscribeDeviceCommandTest extends ServerCommandTestBase {

    public void testUnsubscribeWithAuth() {
        authorize();
        final UnsubscribeDeviceCommand command = createCommand();
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testUnsubscribeNoAuth() {
        final UnsubscribeDeviceCommand command = createCommand();
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testUnsubscribeWithPassword() {
        // Replaces the stored account with the same login and a bad password before the request is
        // sent.
        resetAccount(new MailboxProfile(getLogin(), "fakepassword"));
        final UnsubscribeDeviceCommand command = createCommand();
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    /**
     * Executes the command before returning it, so callers can assert its status right away.
     */
    private UnsubscribeDeviceCommand createCommand() {
        final UnsubscribeDeviceCommand command;
        command = new UnsubscribeDeviceCommand(getInstrumentation().getTargetContext(), getProfile());
        command.execute();
        return command;
    }

}
