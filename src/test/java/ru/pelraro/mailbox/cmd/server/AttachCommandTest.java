/*
 * Live-server tests for removing attachments. Three tests authorize, send a message with an
 * attachment, load its content back, and call remove with real ids, a fake message id or a fake
 * file id, each expecting OK. The last test skips authorization and expects NO_AUTH.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Iterator;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;

public class AttachCommandTest extends AbstractAttachTest {

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    public void createAttachmentFile() {
        authorize();

        final UploadAttachmentCmd sendMessageCmd = sendMessageWithAttach(createAttachEntry(), new AttachCallbackListener());
        assertEquals(ServerRequest.Status.OK, sendMessageCmd.getStatus());
        final String messageId = loadMessageId();
        final MailMessageContent content = loadContent(messageId);
        assertTrue(content.getAttachCount() > 0);
        final Iterator<Attach> iterator = content.getAttachList().iterator();
        assertTrue(iterator.hasNext());

        // Removes the first attachment using both the real message id and the real file id.
        final RemoveAttachmentCommand removeCmd = sendMessageWithIds(messageId, iterator.next().getFileId());
        assertEquals(ServerRequest.Status.OK, removeCmd.getStatus());
    }

    public void getAttachmentPath() {
        authorize();

        final UploadAttachmentCmd sendMessageCmd = sendMessageWithAttach(createAttachEntry(), new AttachCallbackListener());
        assertEquals(ServerRequest.Status.OK, sendMessageCmd.getStatus());
        final MailMessageContent content = loadContent(loadMessageId());
        assertTrue(content.getAttachCount() > 0);
        final Iterator<Attach> iterator = content.getAttachList().iterator();
        assertTrue(iterator.hasNext());

        // A fake message id paired with a real file id is still expected to return OK.
        final RemoveAttachmentCommand removeCmd = sendMessageWithIds("fakemsgid", iterator.next().getFileId());
        assertEquals(ServerRequest.Status.OK, removeCmd.getStatus());
    }

    public void getAttachmentSize() {
        authorize();

        final UploadAttachmentCmd sendMessageCmd = sendMessageWithAttach(createAttachEntry(), new AttachCallbackListener());
        assertEquals(ServerRequest.Status.OK, sendMessageCmd.getStatus());
        final String messageId = loadMessageId();
        final MailMessageContent content = loadContent(messageId);
        assertTrue(content.getAttachCount() > 0);
        final Iterator<Attach> iterator = content.getAttachList().iterator();
        assertTrue(iterator.hasNext());


        // A real message id with a fake file id is also expected to return OK; the iterator is
        // only checked and never read.
        final RemoveAttachmentCommand removeCmd = sendMessageWithIds(messageId, "fakefileid");
        assertEquals(ServerRequest.Status.OK, removeCmd.getStatus());
    }

    public void getAttachmentUri() {
        // No authorize call, so this expects NO_AUTH.
        final RemoveAttachmentCommand removeCmd = sendMessageWithIds("fakemsgid", "fakefileid");
        assertEquals(ServerRequest.Status.NO_AUTH, removeCmd.getStatus());
    }

    /**
     * Creates the TORNADO_MPOP strategy's auth request for the test profile and executes it as a
     * Command.
     */
    @Override
    protected void authorize() {
        ((ru.pelraro.mailbox.cmd.Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile())).execute();
    }
}
