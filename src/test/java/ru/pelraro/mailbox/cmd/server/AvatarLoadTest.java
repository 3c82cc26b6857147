/*
 * Instrumentation tests for AvatarLoadCommand against the attach preview host, each starting with
 * a fresh output buffer from setUp. A URL for an attachment of the fourth prefetched message
 * should load with OK as a bitmap of fixed size. A URL with a fixed message id should end in
 * ERROR, and a blanked token should end in BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.my.mail.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.MessageInfo;

public class AvatarLoadTest extends ServerCommandTestBase
{
    /**
     * Recreated in setUp and dropped in tearDown, so each test writes into an empty buffer.
     */
    ByteArrayOutputStream outputBuffer;
    private String thumbnailUrl;
    private String fallbackThumbnailUrl;

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        outputBuffer = new ByteArrayOutputStream();
        // Index 3 of the prefetched emails supplies the real message id.
        String messageId = ((MessageInfo) testAccounts.getCurrentAccount().getPrefetchAttach().getEmails(isMailAppPackage()).get(3)).getMessageId();
        thumbnailUrl = "http://" + getInstrumentation().getTargetContext().getString(
                R.string.attach_preview_default_host) + '/' +
                "cgi-bin" + '/' +
                "readmsg" + '/' +
                "thumbnail.jpg" +
                '?' + "id" + '=' + messageId +
                ";0;1&mode=attachment&channel=&preview=1&full=1&&px=100&exif=1";

        // Same query as thumbnailUrl but with a fixed message id, used to get an error status.
        fallbackThumbnailUrl = "http://" + getInstrumentation().getTargetContext().getString(
                R.string.attach_preview_default_host) + '/' +
                "cgi-bin" + '/' +
                "readmsg" + '/' +
                "thumbnail.jpg" +
                '?' + "id" + '=' + "13832280000000128" + ';' + "0;1&mode=attachment&channel=&preview=1&full=1&&px=100&exif=1";
        setContext(new MockMailContext(getProfile(), testAccounts.getCurrentAccount().getPrefetchAttach().getFolderId()));
    }

    @Override
    public void tearDown() throws Exception
    {
        super.tearDown();
        outputBuffer = null;
    }

    public void testLoadThumbnail()
    {
        authorize();
        AvatarLoadCommand command = hasAccount(thumbnailUrl);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertNotNull(outputBuffer);
        Bitmap bitmapThumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(outputBuffer.toByteArray()));
        assertTrue(bitmapThumbnail.getWidth() > 0);
        assertTrue(bitmapThumbnail.getHeight() > 0);
        // The exact 379 by 203 size is tied to the server's rendering of that test attachment.
        assertEquals(379, bitmapThumbnail.getWidth());
        assertEquals(203, bitmapThumbnail.getHeight());
    }

    public void testLoadError()
    {
        authorize();
        AvatarLoadCommand command = hasAccount(fallbackThumbnailUrl);
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }

    public void testBadSession()
    {
        // Blanks the cached token without calling authorize, so the session is rejected.
        AccountManager.get(getInstrumentation().getContext()).setAuthToken(new Account(getProfile().getLogin(), "com.my.mail"), "ru.pelraro", "");
        AvatarLoadCommand command = hasAccount(thumbnailUrl);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    /**
     * Builds the command around the shared buffer and executes it; callers check the status and
     * buffer right after it returns.
     */
    private AvatarLoadCommand hasAccount(String url)
    {
        AvatarLoadCommand command = new AvatarLoadCommand(outputBuffer, getInstrumentation().getTargetContext(), getMailboxContext(),url);
        command.execute();
        return command;
    }

}
