/*
 * Send parameters that add the builder's sending-mode message id under fwd_msg and use a
 * ForwardSendMessage command; every other request field follows SendMailParameters.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.send.ForwardSendMessage;
import ru.pelraro.mailbox.cmd.send.ComplexSendMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class ForwardSendMailParameters extends SendMailParameters {
    protected ForwardSendMailParameters(Builder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected void setSendingModeFields() {
        // The base call keeps func_name=send and makes the unique id; the fwd_msg pair is sent
        // only when a sending-mode id was given.
        super.setSendingModeFields();
        mMessageFieldName = "fwd_msg";
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        // Runs from the base constructor after every field is already set.
        return new ForwardSendMessage(context, mailboxContext, this);
    }

    public static class Builder  extends SendMailParameters.Builder {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new ForwardSendMailParameters(this, context, mailboxContext);
        }
    }
}
