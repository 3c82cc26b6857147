/*
 * Unlocks a password-protected folder by sending its id and password to cgi-bin/folderlogin, and
 * on a handled result stores that pair in the MailboxContext. A rejection goes through the
 * response handler, which sets ERROR and writes an error label into the same FolderLogin object
 * that getFolderLogin returns.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.URLEncoder;

import ru.pelraro.Log;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "FolderLoginCommand")
public class FolderLoginRequest extends GzipServerCommand {

    private static final Log LOG = Log.forClass(FolderLoginRequest.class);

    private final FolderLogin credentials;

    public FolderLoginRequest(Context context, MailboxContext mailboxContext, FolderLogin credentials) {
        super(context, mailboxContext);
        this.credentials = credentials;
    }

    @Override
    protected void handleResult(Response response) {
        // Records the folder id and password in the shared MailboxContext. FolderCommandTest
        // relies on this to clear a protected folder afterwards.
        getMailboxContext().addFolderLogin(credentials.getFolderId(), credentials.getPassword());
    }

    @Override
    protected ResponseHandler createResponseHandler() {
        return new JsonArrayHandler() {
            @Override
            void handleStatusCode(Response response) {
                setStatus(ServerRequest.Status.ERROR);
                credentials.setLabel(getContext().getString(R.string.mailbox_folder_password_error));
            }
        };
    }

    @Override
    protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
        return uriBuilder.appendPath("cgi-bin")
                .appendPath("folderlogin")
                .encodedQuery("password=" + URLEncoder.encode(credentials.getPassword()))
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1))
                .appendQueryParameter("ajax", String.valueOf(1))
                .appendQueryParameter("folder", String.valueOf(credentials.getFolderId()))
                .build();
    }

    public FolderLogin getFolderLogin() {
        return credentials;
    }
}
