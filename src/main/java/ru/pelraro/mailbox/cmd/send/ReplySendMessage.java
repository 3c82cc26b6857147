/*
 * Reply send that uses the default upload-then-send path and, after an OK send, sets the replied
 * flag on the original stored message.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public class ReplySendMessage extends BaseSendMessage {
    public ReplySendMessage(Context context, MailboxContext mailboxContext,
            SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void applyToMessage(MailMessage msg) {
        msg.setReplied(true);
    }
}
