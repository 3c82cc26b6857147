/*
 * Runs a folder list request end to end against the server started by StandInServer. After signing
 * in, the request is wrapped by ServerCommand.createRequest, executed and its status checked. The
 * folders are then read from the inner FolderListRequest: each must belong to the signed-in
 * account, and Work and Private must be among them.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailserver.MailServer;
import ru.pelraro.MailApplication;
import ru.pelraro.StandInServer;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandJobTest {

    @Test
    public void theFolderListComesParsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MailServer server = StandInServer.start(app);
        try {
            StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
            MailboxContext context = ((MailApplication) app).getDataManager().getMailboxContext();
            FolderListRequest folders = new FolderListRequest(app, context);
            ServerCommand request = ServerCommand.createRequest(app, context, folders);
            // The status and folders are read right after this call, so the test relies on execute
            // finishing the exchange before it returns.
            request.execute();

            assertEquals(ServerRequest.Status.OK, request.getStatus());
            List<String> names = new ArrayList<String>();
            for (MailBoxFolder folder : folders.getFolders()) {
                assertEquals("alice@pelraro.ru", folder.getAccountName());
                names.add(folder.getName());
            }
            // The collected names are the failure message, so a miss shows which folders did come
            // back.
            assertTrue(names.toString(), names.contains("Work") && names.contains("Private"));
        } finally {
            server.stop();
        }
    }
}
