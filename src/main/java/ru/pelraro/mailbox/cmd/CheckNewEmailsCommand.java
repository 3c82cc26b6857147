/*
 * Every constructor ends in the seven-argument one, filling in a false prefetch, a new
 * AsyncDbHandler or the mailbox context's current folder. onExecute adds a MailListCommand before
 * calling the superclass. When that command is done, its onDone copies its folders and messages
 * into this command's fields and adds merge commands to this command, which use the same
 * dbHandler. The getters return null until the list command has finished.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Loads one page (offset, limit) of a folder's message list with the folder list, and merges both
 * into the local tables. A limit of 0 refreshes the folders only.
 */
public class CheckNewEmailsCommand extends ServerCommand {

    protected final Dao<MailMessage, Integer> messagesDao;
    private final AsyncDbHandler dbHandler;
    private final long folderId;
    private final int offset;
    private final int pageSize;
    /**
     * Both lists stay null until the list command's onDone, and stay null if it returned none.
     */
    private List<MailMessage> messages;
    private List<MailBoxFolder> folders;

    public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, boolean prefetch, long folderId, int offset, int limit, AsyncDbHandler dbHandler) {
        super(context, mailboxContext);
        this.messagesDao = MailContentProvider.getMailsDao(context);
        this.dbHandler = dbHandler;
        this.folderId = folderId;
        this.offset = offset;
        // A limit of 0 still fetches folders, but the message merge below is skipped.
        this.pageSize = limit;
    }

    public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, boolean prefetch, long folderId, int offset, int limit) {
        // Each command built this way gets its own AsyncDbHandler.
        this(context, mailboxContext, prefetch, folderId, offset, limit, new AsyncDbHandler());
    }

    public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, boolean prefetch, int offset, int limit) {
        // The folder is read from the mailbox context when the command is built, not when it runs.
        this(context, mailboxContext, prefetch, mailboxContext.getFolderId(), offset, limit);
    }

    public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, long folderId, int offset, int limit, AsyncDbHandler dbHandler) {
        // Constructors without the prefetch argument pass false.
        this(context, mailboxContext, false, folderId, offset, limit, dbHandler);
    }

    public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, long folderId, int offset, int limit) {
        this(context, mailboxContext, folderId, offset, limit, new AsyncDbHandler());
    }

    public CheckNewEmailsCommand(Context context, MailboxContext mailboxContext, int offset, int limit) {
        this(context, mailboxContext, mailboxContext.getFolderId(), offset, limit);
    }

    @Override
    protected void onExecute() {
        // The list command must be added before the superclass runs, so that it and the merges it
        // adds are part of this run.
        loadFolder();
        super.onExecute();
    }

    protected void loadFolder() {
        // Arguments go in the order page size, folder, offset.
        addCommand(new MailListCommand(mContext, getMailboxContext(), pageSize, folderId, offset) {
            @Override
            protected void onDone() {
                super.onDone();
                final String login = getMailboxContext().getProfile().getLogin();
                folders = getFolders();
                if (folders != null) {
                    // Folders are merged whenever present, whatever the status; messages need an
                    // OK status too.
                    CheckNewEmailsCommand.this.addCommand(new MergeFoldersCommand(dbHandler, MailContentProvider.getFoldersDao(mContext), folders, login));
                }
                messages = getMessages();
                // For example, pageSize 20, offset 40 and 7 messages give flags false and true;
                // offset 0 and 20 messages give true and false.
                if (messages != null && pageSize > 0 && getStatus() == ServerRequest.Status.OK) {
                    // The first page drops newer local messages; a short page drops the older ones.
                    CheckNewEmailsCommand.this.addCommand(new MergeCmd<MailMessage, Integer>(dbHandler, messagesDao, messages, offset == 0, messages.size() < pageSize) {
                        @Override
                        protected ContentMerger.ContentMergerDelegate<MailMessage, Integer> createMergerDelegate() {
                            // The merger compares only this folder's messages of this login.
                            return new MailMessageMerger(messagesDao, folderId, login);
                        }
                    });
                }
            }
        });
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    public Dao<MailMessage, Integer> getMessagesDao() {
        return messagesDao;
    }

    public AsyncDbHandler getDbHandler() {
        return dbHandler;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getOffset() {
        return offset;
    }
}
