/*
 * Groups server commands for one mailbox context and drives their re-authorization. createRequest
 * queues the given commands in order. When a command reports missing auth, onNoAuth remembers it,
 * and getAuthCommand builds the token request from that command's authorization strategy and
 * profile. If the token request does not end OK, onAuthCmdCompleted drops the whole queue. The
 * same command reporting missing auth twice in a row also clears the queue.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.AuthorizedCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Runs server requests for one mailbox context; a request that reports NO_AUTH or BAD_SESSION gets
 * its strategy's token refresh and then one more try.
 */
@Log.LogConfig(level = Log.Level.I, tag = "ServerCommand")
public class ServerCommand extends AuthorizedCommand {

    private static final Log LOG = Log.forClass(ServerCommand.class);
    protected final Context mContext;
    private final MailboxContext mMailboxContext;
    /**
     * Null unless setFolderIDforLoginRequest was called; getFolderIDforLoginRequest then falls
     * back to the context's folder.
     */
    private Long mLoginFolderId;
    /**
     * The last command passed to onNoAuth; getAuthCommand reads it, so it must be set before a
     * token request is built.
     */
    private ServerCommandBase mUnauthorized;

    public ServerCommand(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    public static ServerCommand createRequest(Context context, MailboxContext mailboxContext, Command... commands) {
        ServerCommand request = new ServerCommand(context, mailboxContext);
        for (Command command : commands) {
            request.addCommand(command);
        }
        return request;
    }

    /**
     * Reports a request that the server refused for the profile's session.
     */
    public static void pullServer(Context context, ServerRequest.Status status, MailboxProfile profile) {
        // A null profile is logged as "null" rather than failing.
        LOG.warn("server refused " + (profile == null ? null : profile.getLogin()) + ": " + status);
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public long getFolderIDforLoginRequest() {
        return mLoginFolderId != null ? mLoginFolderId : mMailboxContext.getFolderId();
    }

    public void setFolderIDforLoginRequest(long folderId) {
        mLoginFolderId = folderId;
    }

    @Override
    protected void onNoAuth(ServerCommandBase command) {
        // A request that fails again after its refresh ends the group.
        if (command == mUnauthorized) {
            // The remembered command already had its refresh, so retrying it again would loop;
            // removeAllCommands ends the group instead.
            removeAllCommands();
        } else {
            mUnauthorized = command;
            super.onNoAuth(command);
        }
    }

    @Override
    protected Command getAuthCommand() {
        // Each command picks its own authorization strategy, so the token request matches the API
        // the failing command uses.
        return (Command) mUnauthorized.resolveAuthorization().createRequest(mContext, mUnauthorized.getMailboxContext().getProfile());
    }

    @Override
    protected void onAuthCmdCompleted(Command cmd) {
        // The cast requires every auth command to be a ServerRequest; any status other than OK
        // cancels the queued commands.
        if (((ServerRequest) cmd).getStatus() != ServerRequest.Status.OK) {
            removeAllCommands();
        }
    }
}
