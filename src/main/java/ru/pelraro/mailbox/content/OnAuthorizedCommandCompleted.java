/*
 * Reacts to a finished authorized command's status: a lost login notifies the access callback
 * holder and cancels the command, while a denied folder is looked up, marked with access type 1,
 * reported and its command cancelled.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.Log;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.mailbox.cmd.AuthorizedCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class OnAuthorizedCommandCompleted implements RequestArbitor.CompletionListener {

    private final static Log LOG = Log.forClass(OnAuthorizedCommandCompleted.class);

    private final AccessCallBackHolder mAccessCallBackHolder;
    private final String mLogin;
    private final CommonDataManager mDataManager;

    public OnAuthorizedCommandCompleted(final AccessCallBackHolder accessCallBackHolder, final String login, final CommonDataManager dataManager) {
        mAccessCallBackHolder = accessCallBackHolder;
        mLogin = login;
        mDataManager = dataManager;
    }

    /**
     * The command must be an AuthorizedCommand, because each status read casts it; a
     * FOLDER_ACCESS_DENIED command whose folder is not found stays uncancelled.
     */
    @Override
    public void onCommandComplete(final Command cmd) {
        if (((AuthorizedCommand) cmd).getStatus() == ServerRequest.Status.NO_AUTH) {
            if (mAccessCallBackHolder != null) {
                mAccessCallBackHolder.onAuthAccessDenied(mLogin);
            }
            cmd.cancel();
        }
        // The isCancelled check keeps a command already cancelled, by the NO_AUTH branch or
        // elsewhere, from also being treated as a folder denial.
        if (!cmd.isCancelled() && ((AuthorizedCommand) cmd).getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED && mDataManager != null) {
            final MailBoxFolder folder = mDataManager.getFolder(null, ((AuthorizedCommand) cmd).getFolderIDforLoginRequest());
            if (folder != null) {
                folder.setAccessType(1);
                if (mAccessCallBackHolder != null) {
                    mAccessCallBackHolder.onFolderAccessDenied(folder);
                }
                cmd.cancel();
            }
        }
    }
}
