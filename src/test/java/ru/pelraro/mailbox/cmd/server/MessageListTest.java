/*
 * Integration tests for FetchMessagesRequest against a live test account. setUp authorizes through
 * the request created by the TORNADO_MPOP strategy. Each test builds a request with a
 * MockMailContext for the profile and runs it. It then expects status OK and checks a list size or
 * snippet lengths.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.FolderEntry;

public class MessageListTest extends ServerCommandTestBase {

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Runs after the base setUp, which supplies the profile and context used here.
        authorize();
    }

    @Override
    protected void authorize() {
        ((Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile()))
                .execute();
    }

    public void testListCountMatchesFolder() {
        FolderEntry remoteFolder = testAccounts.getCurrentAccount().getTestFolder();
        // The expected count is the size that the test account's folder entry reports.
        int expectedListCount = remoteFolder.getFolderSize();
        FetchMessagesRequest request = new FetchMessagesRequest(getInstrumentation().getTargetContext(), new MockMailContext(getProfile(), 0L), 60, remoteFolder.getFolderId(), 0, false);
        request.execute();

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertEquals(expectedListCount, request.getMailMessages().size());
    }
    public void testListCountMatchesTotal() {

        // The expected count is taken from the account's getTimeout value and compared with
        // getEntries.
        int expectedListCount = testAccounts.getCurrentAccount().getTimeout();
        FetchMessagesRequest request = new FetchMessagesRequest(getInstrumentation().getTargetContext(), new MockMailContext(getProfile(), 0L), 60, 0L, 0, false);
        request.execute();

        assertEquals(ServerRequest.Status.OK, request.getStatus());
        assertEquals(expectedListCount, request.getEntries().size());
    }

    public void testSnippetsTruncated() {

        // The trailing 5 goes to the request; the test expects no returned snippet longer than 5
        // characters.
        FetchMessagesRequest request = new FetchMessagesRequest(getInstrumentation().getTargetContext(), new MockMailContext(getProfile(), 0L), 60, 0L, 0, false, 5);
        request.execute();
        assertEquals(ServerRequest.Status.OK, request.getStatus());

        boolean allOk = true;
        for (MailMessage mailMessage : request.getMailMessages()) {
            // The flag can only turn false and then stays false: one snippet of length 6 fails the
            // test.
            allOk = mailMessage.getSnippet().length() > 5? false:allOk;
        }
        assertTrue(allOk);
    }

}
