/*
 * Asks the server to end all sessions of the profile's login through
 * api/v1/user/sessions/terminate. The reply body is ignored; the outcome is only the status that
 * the base command sets.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Ends all sessions of the account on the server.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class TerminateSessionRequest extends GzipServerCommand {

    public TerminateSessionRequest(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("api").appendPath("v1").appendPath("user").appendPath("sessions").appendPath("terminate")
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected void handleResult(Response response) {
    }
}
