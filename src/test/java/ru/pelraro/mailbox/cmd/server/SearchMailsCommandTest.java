/*
 * Tests SearchMailsRequestCommand for page 1 with 60 results per page across several searches.
 * Each test checks the status and compares the message count with values from the current test
 * account.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class SearchMailsCommandTest extends ServerCommandTestBase {

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    public void testSearchAllMails() {
        authorize();
        // Expects as many messages as the current test account's getMaxConnections value.
        SearchMailsRequestCommand command = runSearch(new MailboxSearch(-2L));
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(testAccounts.getCurrentAccount().getMaxConnections(), command.getMessages().size());
    }

    public void testSearchEmptyFolder() {
        authorize();
        // This folder id is expected to return no messages.
        SearchMailsRequestCommand command = runSearch(new MailboxSearch(-3L));
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(0, command.getMessages().size());
    }

    public void testSearchByFolder() {
        authorize();
        SearchMailsRequestCommand command = runSearch(new MailboxSearch(testAccounts.getCurrentAccount().getToken()));
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        // Expects the message count to equal the account's getTokenVersion value.
        assertEquals(testAccounts.getCurrentAccount().getTokenVersion(), command.getMessages().size());
    }

    public void testSearchEmptyQuery() {
        authorize();
        // An empty query must still succeed, with zero results.
        SearchMailsRequestCommand command = runSearch(new MailboxSearch(""));
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(0, command.getMessages().size());
    }

    public void testSearchBadSession() {
        // There is no authorize() call, so the search is expected to end as BAD_SESSION.
        SearchMailsRequestCommand command = runSearch(new MailboxSearch("Mail.Ru"));
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private SearchMailsRequestCommand runSearch(MailboxSearch search) {
        SearchMailsRequestCommand command = new SearchMailsRequestCommand(getInstrumentation().getTargetContext(), getMailboxContext(), 1, 60, search);
        command.execute();
        return command;
    }
}
