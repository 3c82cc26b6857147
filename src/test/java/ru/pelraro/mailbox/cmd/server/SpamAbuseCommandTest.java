/*
 * Exercises SpamAbuseCommand on the mutable test account. One test mails itself, reports the first
 * message listed in folder 0 as spam, and moves it back with MoveMessageNoSpamRequest. A second
 * test expects OK for an arbitrary id after signing in. A third expects BAD_SESSION when no
 * sign-in was done.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class SpamAbuseCommandTest extends ServerCommandTestBase {

    @Override
    public String getLogin() {
        return testAccounts.getMutableAccount().getUserName();
    }

    @Override
    protected String getPassword() {
        return testAccounts.getMutableAccount().getPassword();
    }

    public void testSpamAbuseWithMessage() {
        authorize();
        sendTestMail();

        String mailIdentifier = getFirstMessageId();
        SpamAbuseCommand spamAbuseCommand = sendSpamAbuse(mailIdentifier);
        assertEquals(ServerRequest.Status.OK, spamAbuseCommand.getStatus());

        // The same id is moved back, and that move must also report OK.
        MoveMessageNoSpamRequest moveMessageSpamRequest = sendMarkSpam(mailIdentifier);
        assertEquals(ServerRequest.Status.OK, moveMessageSpamRequest.getStatus());
    }

    /**
     * An arbitrary id still yields OK, so this status shows that the request was accepted, not
     * that the message exists.
     */
    public void testSpamAbuseOk() {
        authorize();
        SpamAbuseCommand command = sendSpamAbuse("123456");
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    /**
     * No authorize call, so the command runs without a session.
     */
    public void testSpamAbuseBadSession() {
        SpamAbuseCommand command = sendSpamAbuse("13836691940000000079");
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    /**
     * Varargs pass straight through, so each id becomes its own form field in the request.
     */
    private SpamAbuseCommand sendSpamAbuse(String... ids) {
        SpamAbuseCommand command = new SpamAbuseCommand(getInstrumentation().getTargetContext(), getMailboxContext(), ids);
        command.execute();
        return command;
    }

    private MoveMessageNoSpamRequest sendMarkSpam(String... ids) {
        MoveMessageNoSpamRequest command = new MoveMessageNoSpamRequest(getInstrumentation().getTargetContext(), getMailboxContext(), ids);
        command.execute();
        return command;
    }
}
