/*
 * Downloads the attachments of stored messages that have them, one message at a time. The
 * constructor adds a query command filtered on has_attach. When that query finishes, its result
 * replaces messagesToPrefetch, and a FetchNextAttachment is added if the list is not empty. Each
 * FetchNextAttachment removes the head message and adds a MailAttachmentsPrefetch for it. When it
 * is done, it adds another FetchNextAttachment while messages remain. setFolderId reorders
 * whatever list is in place at that moment.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.V, tag = "AttachmentsPrefetch")
public class AttachmentsPrefetch extends FolderCommand {

    private static final Log log = Log.forClass(AttachmentsPrefetch.class);
    /**
     * One database handler shared by every per-message attachment prefetch this command creates.
     */
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    /**
     * Starts as an empty list, which the query's onDone replaces. A sort done before then has
     * nothing to reorder.
     */
    protected List<MailMessage> messagesToPrefetch = new ArrayList<MailMessage>();
    private final MailboxContext mailboxContext;

    public AttachmentsPrefetch(CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(dataManager, mailboxContext);
        this.mailboxContext = mailboxContext;
        addCommand(new MessagePrefetchCommand(mContext, getMailboxContext()) {
            @Override
            protected void onDone() {
                // Wraps the query result in a synchronized view, because the list is later removed
                // from by the fetch commands and may be sorted by setFolderId.
                AttachmentsPrefetch.this.messagesToPrefetch = Collections.synchronizedList(messages);
                if(!AttachmentsPrefetch.this.messagesToPrefetch.isEmpty()) {
                    AttachmentsPrefetch.this.addCommand(new FetchNextAttachment());
                }
            }

            @Override
            protected void applyFilter(Where<MailMessage, Integer> where) {
                try {
                    where.eq("has_attach",true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setFolderId(long folderId) {
        // Sort order: new messages first; then, among messages with the same "new" flag, those in
        // the given folder; then by date, newest first. For example, two old messages, one in
        // folder 5 and one in folder 7, with folderId 5, put the folder-5 message first, whatever
        // their dates.
        Collections.sort(messagesToPrefetch, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // The Comparator is raw, so both arguments are cast to MailMessage.
                return compareMessages((MailMessage) o1, (MailMessage) o2);
            }

            public int compareMessages(MailMessage o1, MailMessage o2) {
                int result;
                if (o1.isNew() ^ o2.isNew()) {
                    result = o1.isNew() ? -1 : 1;
                } else if (o1.getFolder() == folderId ^ o2.getFolder() == folderId) {
                    result = o1.getFolder() == folderId ? -1 : 1;
                } else {
                    // The arguments are swapped to give descending date order.
                    result = o2.getmDate().compareTo(o1.getmDate());
                }
                return result;
            }
        });
        // The comparator uses the folderId parameter directly, so sorting before the field is
        // updated gives the same result.
        super.setFolderId(folderId);
    }

    private class FetchNextAttachment extends Command {

        MailMessage message;

        @Override
        protected void onExecute() {
            // The list is not empty here: this command is only added after an isEmpty check on the
            // same list.
            message = messagesToPrefetch.remove(0);
            // Adds the attachment download for this message's id as a sibling command on the
            // enclosing prefetch.
            AttachmentsPrefetch.this.addCommand(new MailAttachmentsPrefetch(AttachmentsPrefetch.this.mContext, mailboxContext, message.getId(), dbHandler));
        }

        @Override
        protected void onDone() {
            if (!messagesToPrefetch.isEmpty()) {
                // Each step adds the next one, so messages are handled strictly one after another
                // in list order.
                AttachmentsPrefetch.this.addCommand(new FetchNextAttachment());
            }
        }
    }

}
