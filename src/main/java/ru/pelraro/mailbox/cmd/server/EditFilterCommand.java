/*
 * Sends an edit request for an existing mail filter. It reuses the parameters built by
 * FilterCommandBase, adds the filter id, and targets api/v1/filters/edit for the current profile's
 * login. Its response processor runs before the shared Tornado one. When the parsed body code is
 * 400, the command ends as ERROR and the generic status-code handling is skipped.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

public class EditFilterCommand extends FilterCommandBase {

    /**
     * Server-side id of the filter being edited. It is sent as the "id" field next to the base
     * parameters.
     */
    private final String id;

    public EditFilterCommand(Context context, MailboxContext mailboxContext, FilterParameters filterParameters, String id) {
        super(context, mailboxContext, filterParameters);
        this.id = id;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject params = super.buildParams();
        try {
            params.put("id", id);
        } catch (JSONException e) {
        }
        return params;
    }

    @Override
    ServerCommandStage createProcessor(Response request, Authorization.AuthStrategy authStrategy, ResponseHandler handler) {
        return new TornadoResponseProcessor(request, handler){
            @Override
            void run() {
                // The body is decoded and parsed here only to look at the embedded code. A 400
                // sets ERROR and returns before the base processor runs. Any other code, or a
                // non-200 HTTP status, falls through to super.run(), which decodes and parses the
                // body again and routes it as usual.
                if (getRequest().getStatusCode() == HttpStatus.SC_OK) {
                    getRequest().decodeBody();
                    switch (Integer.parseInt(getHandler().parseResponse(getRequest().getText()))) {
                        case HttpStatus.SC_BAD_REQUEST:
                            EditFilterCommand.this.setStatus(ServerRequest.Status.ERROR);
                            return;
                    }
                }
                super.run();
            }

        };
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("api").appendPath("v1").appendPath("filters").appendPath("edit")
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }
}
