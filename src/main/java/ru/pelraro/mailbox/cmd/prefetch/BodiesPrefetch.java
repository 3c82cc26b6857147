/*
 * Downloads and stores the bodies of messages that have no stored content yet. initDaos gets the
 * mail, content and attachment DAOs and adds two commands. LoadUnfetchedMessages loads messages
 * with has_content false into pendingMessages and sorts them. BodyFetcher then starts a chain of
 * BodyFetchCommands, each taking the head of that list. Each command requests the message from the
 * server and, if content came back, marks the message row as having content and inserts the
 * content and its attachments. It then adds the command for the next message. The chain continues
 * after failed requests and ends only when the list is empty or a command is cancelled.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.StatusCommand;
import ru.pelraro.mailbox.cmd.server.MailMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.I, tag = "BodiesPrefetch")
public class BodiesPrefetch extends FolderCommand {
    private static final Log log = Log.forClass(BodiesPrefetch.class);
    private final Context appContext;

    private Dao<MailMessage, Integer> messagesDao;
    private Dao<MailMessageContent, Integer> contentDao;
    private Dao<Attach, String> attachDao;
    private AsyncDbHandler dbHandler;
    /**
     * The list is shared by the loader, which replaces it, and by every BodyFetchCommand, which
     * removes from its head. It is also re-sorted whenever the folder changes.
     */
    private List<MailMessage> pendingMessages = Collections.synchronizedList(new LinkedList<MailMessage>());

    public BodiesPrefetch(CommonDataManager dataManager, MailboxContext keeper) {
        super(dataManager, keeper);
        // The application context is stored before initDaos runs, because the DAO lookups and both
        // added commands use it.
        appContext = dataManager.getApplicationContext();
        initDaos();
    }

    private void initDaos() {
        messagesDao = MailContentProvider.getMailsDao(appContext);
        contentDao = MailContentProvider.getMailsContentDao(appContext);
        attachDao = MailContentProvider.getAttachDao(appContext);
        dbHandler = new AsyncDbHandler();
        // The loader is added before BodyFetcher. BodyFetcher reads pendingMessages when it
        // executes and does nothing if the list is empty.
        addCommand(new LoadUnfetchedMessages());
        addCommand(new BodyFetcher());
    }

    @Override
    public void setFolderId(long folderId) {
        // The folder id is set before sorting, because the comparator reads getFolderId().
        super.setFolderId(folderId);
        sortMessages();
    }

    List<MailMessage> getPendingMessages() {
        // Returns the live shared list, not a copy.
        return pendingMessages;
    }

    /**
     * Called after every body fetch attempt, including attempts that saved nothing.
     */
    void onBodyPrefetched() {

    }

    private void sortMessages() {
        Collections.sort(pendingMessages, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMessages((MailMessage) o1, (MailMessage) o2);
            }

            public int compareMessages(MailMessage o1, MailMessage o2) {
                int result;
                // New messages first; then messages in the current folder; then newest date first.
                if (o1.isNew() ^ o2.isNew()) {
                    result = o1.isNew() ? -1 : 1;
                } else if (o1.getFolder() == getFolderId() ^ o2.getFolder() == getFolderId()) {
                    result = o1.getFolder() == getFolderId() ? -1 : 1;
                } else {
                    result = o2.getmDate().compareTo(o1.getmDate());
                }
                return result;
            }
        });
    }

    private class BodyFetcher extends ServerCommand {

        public BodyFetcher() {
            super(appContext, BodiesPrefetch.this.getMailboxContext());
        }

        @Override
        protected void onExecute() {
            if (!pendingMessages.isEmpty()) {
                // Only the first body command is added here; each one adds its successor in
                // onDone.
                addCommand(new BodyFetchCommand(pendingMessages.remove(0)));
                super.onExecute();
            }
        }

        private class BodyFetchCommand extends StatusCommand {
            private MailMessageCommand request;
            private final MailMessage message;

            public BodyFetchCommand(MailMessage message) {
                this.message = message;
            }

            @Override
            protected void onExecute() {
                // The request is built here, not in the constructor, so no server request exists
                // until this command actually runs.
                request = new MailMessageCommand(BodyFetcher.this.mContext, BodyFetcher.this.getMailboxContext(), message.getId(), true);
                request.execute();
            }

            @Override
            protected void onDone() {
                // A request that returned no content leaves the message unmarked, so it stays
                // has_content false for a later pass.
                if (request.getContent() != null) {
                    saveBody();
                }
                onBodyPrefetched();
                // Failed requests do not stop the chain. Only an empty list or cancellation does,
                // including the cancellation set in saveBody.
                if (pendingMessages.size() >= 1 && !isCancelled()) {
                    BodyFetcher.this.addCommand(new BodyFetchCommand(pendingMessages.remove(0)));
                    super.onDone();
                }
            }

            private void saveBody() {
                try {
                    request.getMessageId();
                    // Gives the content row the message's generated id, which MessageContentLoader
                    // later uses as the content key.
                    request.getContent().setGeneratedId(message.getGeneratedId());
                    UpdateBuilder<MailMessage, Integer> builder = messagesDao.updateBuilder();
                    builder.updateColumnValue("has_content", true);
                    // Without a profile, there is no account to match the row against. Cancelling
                    // here also stops onDone from queuing the next message.
                    if (BodyFetcher.this.getMailboxContext().getProfile() == null) this.cancel();
                    else {
                        // Matches the row by server id and the current account's login, so only
                        // that account's copy is marked.
                        builder.where().eq("_id", request.getMessageId()).and().eq("account", BodyFetcher.this.getMailboxContext().getProfile().getLogin());
                        // The message is marked as having content before the content row is
                        // inserted. An exception from either step is only printed, and the chain
                        // goes on.
                        dbHandler.updateBlocking(messagesDao, builder);
                        dbHandler.insertBlocking(contentDao, request.getContent());
                        for (Attach attach : request.getContent().getAttachList()) {
                            dbHandler.insertBlocking(attachDao, attach);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public ServerRequest.Status getStatus() {
                // Reports the status of the wrapped server request as this command's status.
                return request.getStatus();
            }
        }

    }

    private class LoadUnfetchedMessages extends MessagePrefetchCommand {

        LoadUnfetchedMessages() {
            super(appContext, BodiesPrefetch.this.getMailboxContext());
        }

        @Override
        protected void onDone() {
            // Replaces the shared list with a synchronized view of the query result, dropping any
            // earlier list.
            pendingMessages = Collections.synchronizedList(messages);
            if (!isCancelled()) {
                sortMessages();
            }
        }

        @Override
        protected void applyFilter(Where<MailMessage, Integer> where) {
            try {
                where.eq("has_content", false);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
