/*
 * A message move that passes folder 0 and adds nospam=1 to the move URL. Folder 0 is not -1, so no
 * removal fields are sent in the body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailboxContext;

public class MoveMessageNoSpamRequest extends MoveMessagesRequest {

    public MoveMessageNoSpamRequest(Context context, MailboxContext mailboxContext, String[] messages) {
        super(context, mailboxContext, 0L, messages);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // Starts from the parent's movemsg URI and rebuilds it with the extra nospam parameter.
        return super.buildUri(builder).buildUpon().appendQueryParameter("nospam", String.valueOf(1)).build();
    }
}
