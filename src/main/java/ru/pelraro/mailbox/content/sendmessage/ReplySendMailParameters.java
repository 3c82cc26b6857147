/*
 * Send parameters that add the builder's sending-mode message id under re_msg and use a
 * ReplySendMessage command; every other request field follows SendMailParameters.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.send.ReplySendMessage;
import ru.pelraro.mailbox.cmd.send.ComplexSendMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendMailParameters extends SendMailParameters {
    protected ReplySendMailParameters(Builder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected void setSendingModeFields() {
        // The base call keeps func_name=send and makes the unique id; the re_msg pair is sent only
        // when a sending-mode id was given.
        super.setSendingModeFields();
        mMessageFieldName = "re_msg";
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        // Runs from the base constructor after every field is already set.
        return new ReplySendMessage(context, mailboxContext, this);
    }

    public static class Builder extends SendMailParameters.Builder {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ReplySendMailParameters(this, context, mailboxContext);
        }
    }
}
