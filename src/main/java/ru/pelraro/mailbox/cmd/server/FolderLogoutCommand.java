/*
 * Asks the server to end all folder logins at once through cgi-bin/folderlogin, using ajax=1 and
 * logout_all_folders=1.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "FolderLogoutCommand")
public class FolderLogoutCommand extends GzipServerCommand {
    private static final Log LOG = Log.forClass(FolderLogoutCommand.class);


    public FolderLogoutCommand(final Context context, final MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendPath("cgi-bin")
                .appendPath("folderlogin")
                .appendQueryParameter("ajax", String.valueOf(1))
                .appendQueryParameter("logout_all_folders", String.valueOf(1))
                .build();
    }

    /**
     * There is nothing to read from the reply, so the status set before this call is the only
     * outcome. createResponseHandler is not overridden, so the base class uses the auth strategy's
     * session command as the handler.
     */
    @Override
    protected void handleResult(Response response) {
    }
}
