/*
 * Checks FolderListRequest after authorisation. The number of folders must equal the value the
 * current test account returns from getTimeout, and a fixed set of folder ids must appear in the
 * list. Without authorising, the same request must end with BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderListTest extends ServerCommandTestBase {

    public void testFolderList() {
        authorize();
        FolderListRequest command = createFolderListRequest();
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(testAccounts.getCurrentAccount().getTimeout(), command.getFolders().size());
        assertTrue(containsFolderId(command.getFolders(), 0));
        assertTrue(containsFolderId(command.getFolders(), 1));
        // These ids are checked only for presence; neither their order nor the other folders in
        // the list is tested.
        assertTrue(containsFolderId(command.getFolders(), 500001));
        assertTrue(containsFolderId(command.getFolders(), 500000));
        assertTrue(containsFolderId(command.getFolders(), 950));
        assertTrue(containsFolderId(command.getFolders(), 500002));
    }

    public void testFolderListBadSession() {
        FolderListRequest command = createFolderListRequest();
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private FolderListRequest createFolderListRequest() {
        FolderListRequest command = new FolderListRequest(getInstrumentation().getTargetContext(),
                getMailboxContext());
        command.execute();
        return command;
    }

    /**
     * Scans the list in order and stops at the first folder with the given id; an empty list gives
     * false.
     */
    private boolean containsFolderId(List<MailBoxFolder> folders, long id) {
        boolean result = false;
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == id) {
                result = true;
                break;
            }
        }
        return result;
    }
}
