/*
 * Forward send that marks the original message as forwarded after a successful send. It takes the
 * parameter-loading path when the attachments editor holds any entries, and the upload-first path
 * otherwise.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public class ForwardSendMessage extends BaseSendMessage {
    public ForwardSendMessage(Context context, MailboxContext mailboxContext,
            SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void prepareSend() {
        if (!params.getAttachmentsEditor().getEntries().isEmpty()) {
            sendPlain();
        } else {
            super.prepareSend();
        }
    }

    @Override
    protected void applyToMessage(MailMessage msg) {
        msg.setForwarded(true);
    }
}
