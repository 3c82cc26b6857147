package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.send.PlainSendMessage;
import ru.pelraro.mailbox.cmd.send.ComplexSendMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a saved draft: adds the draft id under "draft_msg" and uses PlainSendMessage, which
 * reloads the draft rather than uploading its attachments again.
 */
public class DraftSendMailParameters extends SendMailParameters {
    protected DraftSendMailParameters(Builder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected void setSendingModeFields() {
        // Runs the base setup first so the unique id and default send fields are in place before
        // the message field is set.
        super.setSendingModeFields();
        mMessageFieldName = "draft_msg";
    }

    @Override
    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        return new PlainSendMessage(context, mailboxContext, this);
    }

    public static class Builder extends SendMailParameters.Builder {
        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftSendMailParameters(this, context, mailboxContext);
        }
    }
}
