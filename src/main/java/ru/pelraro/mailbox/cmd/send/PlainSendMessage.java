/*
 * Send that always takes the parameter-loading path and, with no markSent override, flags no
 * stored message.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public class PlainSendMessage extends ComplexSendMessage {
    public PlainSendMessage(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    @Override
    protected void prepareSend() {
        sendPlain();
    }
}
