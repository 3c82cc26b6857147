/*
 * Exercises UploadAttachmentCmd in two flows, each behind a public test method that only
 * delegates. createAttachmentFile calls authorize, uploads an entry from createAttachEntry and
 * expects OK and a callback on the listener. getAttachmentPath first executes a ServerCommandStub
 * for a loaded message id, then authorizes, blanks the "ru.pelraro" token and expects the upload
 * to report BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.ServerRequest;

@Log.LogConfig(level = Log.Level.D, tag = "UploadAttachmentCmdTest")
public class UploadAttachmentTest extends AbstractAttachTest {
    private static final Log log = Log.forClass(UploadAttachmentTest.class);

    public void testCreateAttachmentFile() {
        createAttachmentFile();
    }

    public void testGetAttachmentPath() {
        getAttachmentPath();
    }

    public void createAttachmentFile()  {
        authorize();
        MailAttacheEntry attachment = createAttachEntry();
        AttachCallbackListener listener = new AttachCallbackListener();
        UploadAttachmentCmd cmd = sendMessageWithAttach(attachment, listener);
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        // OK alone would pass even if the listener were never reached, so this checks the callback
        // separately.
        assertTrue(listener.isCalled());
    }

    public void getAttachmentPath()  {
        MailAttacheEntry attachment = createAttachEntry();
        AttachCallbackListener listener = new AttachCallbackListener();
        UploadAttachmentCmd cmd;
        String msgId = loadMessageId();
        // The stub executes before authorize runs, and its handleBadSession() result becomes the
        // third argument of the upload command below.
        ServerCommandStub stubCmd = new ServerCommandStub(getInstrumentation().getTargetContext(),
                getMailboxContext(), msgId);
        stubCmd.execute();
        authorize();
        // An empty "ru.pelraro" token is set after authorization, so the upload is expected to end
        // with BAD_SESSION.
        AccountManager.get(getInstrumentation().getContext()).setAuthToken(
                new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro",  "");
        cmd = new UploadAttachmentCmd(getInstrumentation().getTargetContext(), getMailboxContext(),
                stubCmd.handleBadSession(), attachment, new Handler(), listener);
        cmd.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());

    }

}
