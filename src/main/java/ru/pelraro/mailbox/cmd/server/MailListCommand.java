/*
 * Requests one page of message headers for a folder from the checknew endpoint and parses the JSON
 * array reply into folder and message lists. buildUri puts the folder id, page size and start
 * offset into the query. handleResult then reads the folder list at index 8 and stops with a
 * folder-not-exist status if the requested folder is absent. Only after that does it read the
 * total at index 7 and the messages at index 9. Callers read the lists through the getters after
 * the command has run; until then they are null.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.AnalyticsManager;

@Deprecated
@Log.LogConfig(level = Log.Level.D, tag = "MailListRequestCommand")
public class MailListCommand extends GzipServerCommand {
    private static final Log LOG = Log.forClass(MailListCommand.class);
    private final long folderId;
    private final String login;
    private int count;
    private int startMessage;
    private int totalCount = 0;
    /**
     * Null until handleResult gets past the folder check, so it stays null when the folder is
     * missing or the folder array fails to parse.
     */
    private List<MailMessage> messages;
    private List<MailBoxFolder> folders;



    /**
     * The login is captured once here and stamped on each parsed folder and message.
     */
    public MailListCommand(Context context, MailboxContext mailboxContext, int count, long folderId, int startMessage) {
        super(context, mailboxContext);
        this.folderId = folderId;
        login = mailboxContext.getProfile().getLogin();
        this.count = count;
        this.startMessage = startMessage;
    }

    /**
     * Uses the folder currently selected in the mailbox context.
     */
    public MailListCommand(Context context, MailboxContext mailboxContext, int count, int startMessage) {
        this(context, mailboxContext, count, mailboxContext.getFolderId(), startMessage);
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    public int getStartMessage() {
        return startMessage;
    }

    /**
     * Linear scan of the parsed folders for folderId, so it needs folders filled by handleResult
     * first. Example: with folder ids 0 and 950 and folderId 950, it returns true on the second
     * entry.
     */
    boolean isFolderExists() {
        boolean isFolderExists = false;
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == folderId) {
                isFolderExists = true;
                break;
            }
        }
        return isFolderExists;
    }

    @Override
    protected void handleResult(ServerCommandBase.Response result) {
        try {
            // Pending analytics events are flushed on each reply before parsing, so a malformed
            // body does not hold them back.
            AnalyticsManager.trackPendingEvents(context);
            JSONArray response = new JSONArray(result.getText());
            JSONArray folders = response.getJSONArray(8);

            final int len = folders.length();
            this.folders = new ArrayList<MailBoxFolder>();
            for (int i = 0; i < len; i++) {
                JSONArray n = folders.getJSONArray(i);
                MailBoxFolder f = new MailBoxFolder(n);
                f.setAccountName(login);
                // The index is the position in the server array, counted before filtering, so an
                // excluded folder leaves a gap in the indices.
                f.setIndex(i);

                // A folder with this one id is parsed but left out, so a request for that id also
                // fails the existence check below.
                if(f.getId() != 500003L)
                    this.folders.add(f);
            }

            //check if directory exist
            if (!isFolderExists()) {
                // Returning here leaves messages null and totalCount at 0.
                setStatus(ServerRequest.Status.ERROR_FOLDER_NOT_EXIST);
                return;
            }
            totalCount = response.getInt(7);
            final JSONArray messages = response.getJSONArray(9);
            final int length = messages.length();
            this.messages = new ArrayList<MailMessage>();
            for (int i = 0; i < length; i++) {
                JSONArray n = messages.getJSONArray(i);
                MailMessage m = new MailMessage(n);
                m.setAccountName(login);
                // Every message is tagged with the requested folder, not with one read from the
                // reply.
                m.setmFolder(folderId);
                this.messages.add(m);
            }
        } catch (JSONException e) {
            // A missing index or a wrong element type ends parsing with a generic error, and any
            // folders already added remain in the list.
            setStatus(ServerRequest.Status.ERROR);
        }
    }


    @Override
    protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
        // count and startMessage are sent exactly as given, with no range check. The snippet limit
        // is read from settings each time the URI is built.
        builder.appendPath("cgi-bin")
                .appendPath("checknew")
                .appendQueryParameter("force", String.valueOf(1))
                .appendQueryParameter("sortby", "D")
                .appendQueryParameter("folder", String.valueOf(folderId))
                .appendQueryParameter("count", String.valueOf(count))
                .appendQueryParameter("start_msg", String.valueOf(startMessage))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("noF", "N")
                .appendQueryParameter("noMsg", "N")
                .appendQueryParameter("snippet_limit", String.valueOf(BaseSettingsActivity.getSnippetLimit(context)));
        return builder.build();
    }
}
