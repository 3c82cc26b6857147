/*
 * Tests ContactSuggestCommand with an authorized or unauthorized mailbox, using a hash from
 * AbjsCommand as the id the command sends.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class ContactSuggestCommandTest extends ServerCommandTestBase {

    public void testSearchOk(){
        authorize();
        ContactSuggestCommand command = runSuggest( fetchSessionId());
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testSearchFakeSession(){
        authorize();
        // A made-up id and an empty id are still expected to give OK.
        ContactSuggestCommand command = runSuggest("fakesessionid");
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testSearchEmptyQuery(){
        authorize();
        ContactSuggestCommand command = runSuggest("");
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    /**
     * Without authorize(), the command is expected to end as BAD_SESSION.
     */
    public void testSearchBadSession() {
        ContactSuggestCommand command = runSuggest(fetchSessionId());
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private ContactSuggestCommand runSuggest(String sessionId) {
        ContactSuggestCommand command = new ContactSuggestCommand(getInstrumentation().getTargetContext(), getMailboxContext(), sessionId);
        command.execute();
        return command;
    }

    /**
     * Runs AbjsCommand and returns its hash, which runSuggest passes as the command's id
     * parameter.
     */
    private String fetchSessionId() {
        AbjsCommand suggestCommand = new AbjsCommand(getInstrumentation().getTargetContext(), getMailboxContext());
        suggestCommand.execute();
        return suggestCommand.getAbjsHash();
    }

}
