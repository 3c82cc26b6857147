/*
 * Reads the stored content of a single message. It looks up the message row by server id and
 * account, then loads the content row keyed by that message's generated id. The content stays null
 * if no row matches, if no content is stored, or if the query throws.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

class MessageContentLoader extends Command {
    private final Context context;
    private final String messageId;
    private final String account;
    private MailMessageContent content;

    MessageContentLoader(Context context, String messageId, String account) {
        this.context = context;
        this.messageId = messageId;
        this.account = account;
    }

    @Override
    protected void onExecute() {
        try {
            QueryBuilder<MailMessage, Integer> builder = MailContentProvider.getMailsDao(context).queryBuilder();
            // Filters by account as well as id, so a message id shared by two accounts resolves to
            // this account's row.
            builder.where().eq("_id", messageId).and().eq("account", account);
            List<MailMessage> list = builder.query();
            if (list != null && !list.isEmpty()) {
                // Only the first match is used.
                MailMessage message = list.get(0);
                content = MailContentProvider.getMailsContentDao(context).queryForId(message.getGeneratedId());
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    MailMessageContent getContent() {
        // Meaningful only after execution. Before then, or when the lookup finds nothing, it
        // returns null.
        return content;
    }
}
