/*
 * Fetches the mailbox folder list from cgi-bin/checknew with force=1 and mobile=1 and parses each
 * entry into a MailBoxFolder tagged with the profile's login. Parsed folders are collected in a
 * synchronized list, which callers read through getFolders after execution.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@Log.LogConfig(level = Log.Level.I, tag = "DirectoriesListRequest")
public class FolderListRequest extends GzipServerCommand {

    private static final Log LOG = Log.forClass(FolderListRequest.class);

    private final String accountName;
    /**
     * Only handleResult writes to this list, and each handled reply is appended to what is already
     * there.
     */
    private final List<MailBoxFolder> folders = Collections.synchronizedList(new ArrayList<MailBoxFolder>());

    public FolderListRequest(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        this.accountName = mailboxContext.getProfile().getLogin();
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    protected void handleResult(Response response) {
        String body = response.getText();

        try {
            JSONArray jsonArray = new JSONArray(body);

            // The folder entries are the ninth element (index 8) of the top-level reply array.
            // Each entry is itself an array that is handed to the MailBoxFolder constructor.
            JSONArray foldersArray = jsonArray.getJSONArray(8);

            int length = foldersArray.length();

            Vector<MailBoxFolder> appendFolders = new Vector<MailBoxFolder>();

            for (int i = 0; i < length; i++) {
                JSONArray folderArray = foldersArray.getJSONArray(i);

                MailBoxFolder folder = new MailBoxFolder(folderArray);
                folder.setAccountName(accountName);
                // The index is the position in the server array counted before filtering, so a
                // skipped entry leaves a gap in the indexes.
                folder.setIndex(i);

                // A folder with id 500003 is left out of the result.
                if ((folder.getId()) != 500003L) {
                    appendFolders.addElement(folder);
                }
            }

            // Folders are gathered in a local Vector first, so a JSONException partway through
            // adds none of them and only sets ERROR.
            folders.addAll(appendFolders);
        } catch (JSONException ignore) {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
        return uriBuilder.appendPath("cgi-bin")
                .appendPath("checknew")
                .appendQueryParameter("force", String.valueOf(1))
                .appendQueryParameter("mobile", String.valueOf(1))
                .build();
    }
}
