/*
 * Base for sends that flag the original message afterwards. Once the send step reports OK,
 * markSent queues UpdateSentMessages. That command loads the stored message matching the current
 * account's login and the sending-mode message id, lets the subclass set its flag, then saves it.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public abstract class BaseSendMessage extends ComplexSendMessage {

    public BaseSendMessage(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    protected abstract void applyToMessage(MailMessage msg);

    @Override
    protected void markSent() {
        addCommand(new UpdateSentMessages());
    }

    protected class UpdateSentMessages extends Command {
        @Override
        protected void onExecute() {
            try {
                QueryBuilder<MailMessage, Integer> qb = messageDao.queryBuilder();
                qb.where().eq("account", BaseSendMessage.this.getMailboxContext().getProfile().getLogin()).and().eq("_id",
                        params.getSendingModeMessageId());
                // The query matches on both account and id, so a row with that id under another
                // account is left untouched.
                for (MailMessage msg : qb.query()) {
                    applyToMessage(msg);
                    messageDao.update(msg);
                }
            } catch (SQLException e) {

            }
        }
    }

}
