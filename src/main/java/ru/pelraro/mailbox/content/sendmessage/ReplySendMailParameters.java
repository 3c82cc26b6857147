package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.send.ReplySendCommand;
import ru.pelraro.mailbox.cmd.send.SendCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reply mode: the replied message id goes under "re_msg" and ReplySendCommand is used.
 */
public class ReplySendMailParameters extends SendMailParameters {
    protected ReplySendMailParameters(Builder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected void setSendingModeFields() {
        // Base defaults first; only the message field name is changed for replies.
        super.setSendingModeFields();
        mMessageFieldName = "re_msg";
    }

    @Override
    protected SendCommand createCommand(Context context, MailboxContext mailboxContext) {
        return new ReplySendCommand(context, mailboxContext, this);
    }

    public static class Builder extends SendMailParameters.Builder {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ReplySendMailParameters(this, context, mailboxContext);
        }
    }
}
