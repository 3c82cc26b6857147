/*
 * Send parameters whose request uses func_name=message_to_draft and draft=1 instead of send, with
 * progress action 5. The draft_msg id field and the PlainSendMessage command are inherited from
 * DraftSendMailParameters.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class DraftEditSendMailParameters extends DraftSendMailParameters {

    protected DraftEditSendMailParameters(Builder builder, Context context, MailboxContext mailboxContext) {
        super(builder, context, mailboxContext);
    }

    @Override
    protected void setSendingModeFields() {
        // Super runs first, so the unique id and draft_msg field name stay set and only these
        // three values change.
        super.setSendingModeFields();
        mFuncFiledValue = "message_to_draft";
        mSendingModeFiledName = "draft";
        progressHandlerAction = 5;
    }

    public static class Builder extends DraftSendMailParameters.Builder {

        @Override
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new DraftEditSendMailParameters(this, context, mailboxContext);
        }
    }
}
