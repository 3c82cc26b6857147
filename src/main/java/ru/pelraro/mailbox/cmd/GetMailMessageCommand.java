/*
 * Returns a message's body, reading it from the local database when present and fetching it from
 * the server otherwise. The constructor queues a lookup that finds the message row for this id and
 * account, creating a minimal row from header info when none exists, and records its generated
 * key; a content load then reads stored content under that key. On a miss the content load queues
 * a server fetch whose body is saved under the same key and whose outcome sets this command's
 * status. The steps pass data only through the generatedId and content fields, so they depend on
 * running in that order.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.server.MailMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.V, tag = "GetMailMessageCmd")
public class GetMailMessageCommand extends ServerCommand {

    private static final Log LOG = Log.forClass(GetMailMessageCommand.class);

    private final String messageId;
    private MailMessageContent content;
    /**
     * Time the server fetch finished; stays 0 when content came from the database, since only the
     * fetch callback sets it.
     */
    private long loadedDate;
    /**
     * Primary key of the local message row, set by the lookup and used by every later step; stays
     * null when no row exists and no header info was given.
     */
    private Integer generatedId;
    /**
     * Set only by the header-info constructor; without it a missing message row cannot be created.
     */
    private MailViewFragment.HeaderInfo<?> headerInfo;
    private final Dao<MailMessage, Integer> mailsDao;
    private final Dao<MailMessageContent, Integer> contentDao;
    private final Dao<Attach, String> attachDao;
    private final AsyncDbHandler asyncHandler;
    private final boolean withAttachments;

    public GetMailMessageCommand(Context context, MailboxContext mailboxContext, MailViewFragment.HeaderInfo<?> headerInfo, boolean withAttachments) {
        // Assigned after delegation; the lookup step reads headerInfo when it executes, not in the
        // constructor.
        this(context, mailboxContext, headerInfo.getId(), withAttachments);
        this.headerInfo = headerInfo;
    }

    public GetMailMessageCommand(Context context, MailboxContext mailboxContext, String messageId, boolean withAttachments) {
        super(context, mailboxContext);
        this.messageId = messageId;
        this.withAttachments = withAttachments;
        mailsDao = MailContentProvider.getMailsDao(context);
        contentDao = MailContentProvider.getMailsContentDao(context);
        attachDao = MailContentProvider.getAttachDao(context);
        asyncHandler = new AsyncDbHandler();
        addCommand(new MailMessageLookupCommand());
        addCommand(new MailMessageContentLoadCommand());
    }

    public GetMailMessageCommand(CommonDataManager dataManager, MailboxContext mailboxContext, String messageId, boolean withAttachments) {
        this(dataManager.getApplicationContext(), mailboxContext, messageId, withAttachments);
    }

    public MailMessageContent getContent() {
        return content;
    }

    public long getLoadedDate() {
        return loadedDate;
    }

    private class MailMessageLookupCommand extends Command implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {

        @Override
        protected void onExecute() {
            try {
                // Runs request below through the handler and waits; its return value is unused,
                // the effect is the generatedId it sets.
                asyncHandler.customRequestBlocking(mailsDao, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
            try {
                QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
                // A row must match both the server id and the current profile login, so the same
                // id stored under another account is not picked.
                List<MailMessage> resultList = queryBuilder.where().eq("_id", messageId).and()
                        .eq("account", GetMailMessageCommand.this.getMailboxContext().getProfile().getLogin()).query();
                if (!resultList.isEmpty()) {
                    generatedId = resultList.get(0).getGeneratedId();
                } else if (headerInfo != null) {
                    MailMessage messageToCreate = new MailMessage();
                    // setting minimal fields
                    messageToCreate.setAccountName(GetMailMessageCommand.this.getMailboxContext().getProfile().getLogin());
                    messageToCreate.setId(headerInfo.getId());
                    messageToCreate.setmFolder(headerInfo.getFolderId());
                    messageToCreate.setSubject(headerInfo.getSubject());
                    messageToCreate.setmDate(headerInfo.getDate());
                    messageToCreate.setMFromFull(headerInfo.getFromAddress());
                    messageToCreate.setMToFull(headerInfo.getToAddress());
                    dao.create(messageToCreate);
                    // ORMLite writes the generated key back into the object on create, which is
                    // why the id is read after dao.create.
                    generatedId = messageToCreate.getGeneratedId();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class MailMessageContentLoadCommand extends StatusCommand {

        @Override
        protected void onExecute() {
            QueryBuilder<MailMessageContent, Integer> queryBuilder = contentDao.queryBuilder();
            try {
                // Content rows are keyed by the message row's generated id, not by the server
                // message id.
                queryBuilder.where().eq("id", generatedId);
                List<MailMessageContent> resultList = asyncHandler.queryBlocking(contentDao, queryBuilder);
                // Only the first row is used; a null or empty result leaves content null, which
                // makes onDone queue the server fetch.
                if (resultList != null && !(resultList.isEmpty())) {
                    content = resultList.get(0);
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
        protected void onDone() {
            if (content == null) {
                GetMailMessageCommand.this.addCommand(new MailMessageCommand(GetMailMessageCommand.this.mContext,
                        GetMailMessageCommand.this.getMailboxContext(), messageId, withAttachments) {
                    @Override
                    protected void onDone() {
                        super.onDone();
                        // Recorded whether or not the fetch returned a body.
                        loadedDate = System.currentTimeMillis();
                        // Storing needs both a body and a local row key; missing either sets the
                        // whole command to ERROR even if the server answered OK.
                        if (getContent() != null && generatedId != null) {
                            content = getContent();
                            storeContent(content);
                            GetMailMessageCommand.this.setStatus(getStatus());
                        } else {
                            GetMailMessageCommand.this.setStatus(ServerRequest.Status.ERROR);
                        }
                    }
                });
            }
            super.onDone();
        }

        /**
         * Links the content to the message row, flags that row as having content, then inserts the
         * content and each attachment; an exception from an insert is printed and skips the
         * inserts after it.
         */
        private void storeContent(final MailMessageContent content) {
            try {
                // The content row's id must equal the message's generated id for the content
                // load's query by id to find it later.
                content.setGeneratedId(generatedId);
                asyncHandler.customRequestBlocking(mailsDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
                    @Override
                    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
                        try {
                            MailMessage messageToUpdate = dao.queryForId(generatedId);
                            messageToUpdate.setHasContent(true);
                            mailsDao.update(messageToUpdate);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(1);
                    }
                });

                asyncHandler.insertBlocking(contentDao, content);
                for (Attach next : content.getAttachList()) {
                    asyncHandler.insertBlocking(attachDao, next);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
