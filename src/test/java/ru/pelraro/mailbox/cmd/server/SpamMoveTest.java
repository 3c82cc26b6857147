/*
 * Drives the not-spam move request against the secondary account with two fixed message ids. Tests
 * expect OK after an MPOP login and NO_AUTH without one. The getLogin and getPassword overrides
 * point the test profile at the mutable account, and authorize swaps the default login for the
 * TORNADO_MPOP strategy.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;

/**
 * Tests the not-spam move on the secondary account using fixed message ids.
 */
public class SpamMoveTest extends ServerCommandTestBase {

    /**
     * These ids are sent as they are, and nothing checks beforehand that they exist in the
     * mailbox.
     */
    private final static String firstTestMessageId = "13833081110000000214";
    private final static String secondTestMessageId = "13833081110000000299";

    @Override
    public String getLogin() {
        return testAccounts.getMutableAccount().getUserName();
    }

    @Override
    protected String getPassword() {
        return testAccounts.getMutableAccount().getPassword();
    }

    public void testSpamMoveOk() {
        authorize();
        MoveMessageNoSpamRequest request = moveSpamMessages(new String[]{firstTestMessageId});
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    /**
     * Only the tests that expect OK call this, and they call it explicitly at their start.
     */
    @Override
    protected void authorize() {
        ((Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile()))
                .execute();
    }

    public void testSpamMoveOtherMessage() {
        authorize();
        MoveMessageNoSpamRequest request = moveSpamMessages(new String[]{secondTestMessageId});
        assertEquals(ServerRequest.Status.OK, request.getStatus());
    }

    /**
     * There is no authorize call here, so this expects NO_AUTH, assuming no session remains from
     * earlier tests.
     */
    public void testSpamMoveWithoutAuth() {
        MoveMessageNoSpamRequest request = moveSpamMessages(new String[]{firstTestMessageId});
        assertEquals(ServerRequest.Status.NO_AUTH, request.getStatus());
    }

    /**
     * Both test ids go through this helper, which builds one request from the current mailbox
     * context, runs it and returns it for the status check.
     */
    private MoveMessageNoSpamRequest moveSpamMessages(String[] messages) {
        MoveMessageNoSpamRequest request = new MoveMessageNoSpamRequest(getInstrumentation().getTargetContext(), getMailboxContext(), messages);
        request.execute();
        return request;
    }

}
