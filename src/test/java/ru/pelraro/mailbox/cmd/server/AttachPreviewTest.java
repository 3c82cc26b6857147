/*
 * Instrumentation tests that load an attachment thumbnail through AvatarLoadCommand into a byte
 * buffer. setUp takes the second prefetched message of the current test account, builds an
 * attachment id from it, and installs a mock mail context for that account's prefetch folder. One
 * test authorizes and expects a decodable bitmap with OK. The other blanks the cached token and
 * expects no bitmap and BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.MessageInfo;

public class AttachPreviewTest extends ServerCommandTestBase
{
    private String attachUrl;

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        List<MessageInfo> infos = testAccounts.getCurrentAccount().getPrefetchAttach().getEmails(isMailAppPackage());
        // The message id followed by the suffix ";0;2" forms the attachment id passed to
        // Attach.buildThumbnailUrl.
        attachUrl = infos.get(1).getMessageId() + ';' + "0;2";
        setContext(new MockMailContext(getProfile(), testAccounts.getCurrentAccount().getPrefetchAttach().getFolderId()));
    }

    public void testLoadPreview() throws Exception
    {
        authorize();
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        String thumbnailUrl = Attach.buildThumbnailUrl(getInstrumentation().getTargetContext(), attachUrl, 120, 74);
        AvatarLoadCommand cmd = new AvatarLoadCommand(outputBuffer, getInstrumentation().getTargetContext(), getMailboxContext(),thumbnailUrl);
        cmd.execute();
        assertNotNull(BitmapFactory.decodeStream(new ByteArrayInputStream(outputBuffer.toByteArray())));
        assertEquals(cmd.getStatus(), ServerRequest.Status.OK);
    }

    public void testPreviewBadSession() throws Exception
    {
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        String thumbnailUrl = Attach.buildThumbnailUrl(getInstrumentation().getTargetContext(), attachUrl, 120, 74);
        // Overwrites the account's cached token, and authorize is not called, so the request
        // carries no valid session.
        AccountManager.get(getInstrumentation().getContext()).setAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro", "");
        AvatarLoadCommand cmd = new AvatarLoadCommand(outputBuffer, getInstrumentation().getTargetContext(), getMailboxContext(),thumbnailUrl);
        cmd.execute();
        // BitmapFactory.decodeStream returns null for bytes that are not an image, such as an
        // empty buffer.
        assertNull(BitmapFactory.decodeStream(new ByteArrayInputStream(outputBuffer.toByteArray())));
        Log.d("testLoadPreviewCommandWhenBadSession", "cmd.getStatus()=" + cmd.getStatus());
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }
}
