/*
 * A progress dialog that logs into a locked folder and reports the outcome to the hosting
 * activity. On attach it takes the activity as AccessibilityErrorDelegate and
 * FolderPasswordListener and copies that listener's pending AccessCallBack. startOperation makes
 * the folder current in the mailbox context and submits a ProfileLoadCommand carrying a
 * FolderLogin with the password from the arguments. OnFolderLoginComplete then tells the listener
 * the dialog is gone. It either resumes the callback, shows a toast and reports the denial again
 * so that another password can be asked for, or handles the cancellation.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.ctrl.dialogs.BaseCommandCompleteDialog;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.ProfileLoadCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class FolderLoginProgressDialog extends BaseCommandCompleteDialog {

    /**
     * Completion listener with a serialVersionUID; it turns the command's outcome into calls on
     * the dialog's callbacks and delegates.
     */
    protected static class OnFolderLoginComplete extends OnCompleteDialog {

        private static final long serialVersionUID = -5402401040533020258L;

        public OnFolderLoginComplete(BaseCommandCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        protected void dispatchResult(BaseCommandCompleteDialog dialog, int resultCode) {

            // The listener hears that the dialog closed before any outcome is dispatched. This
            // clears BaseMailActivity's dialog flag, so the onFolderAccessDenied calls below can
            // open a new password dialog.
            super.dispatchResult(dialog, resultCode);
            FolderLoginProgressDialog folderLoginProgressDialog = (FolderLoginProgressDialog) dialog;
            folderLoginProgressDialog.accessController.onPasswordDialogDismissed();
            if (!getCommand().isCancelled()) {
                ServerRequest.Status result = ((ServerCommand) getCommand()).getStatus();
                // OK means the folder login succeeded, so the denied operation resumes.
                if (result == ServerRequest.Status.OK) {

                    if (folderLoginProgressDialog.accessCallBack != null) {
                        folderLoginProgressDialog.accessCallBack.onAccessed();
                    }

                } else if (result == ServerRequest.Status.FOLDER_ACCESS_DENIED) {

                    // Wrong password: a toast, then a new denial, which reopens the password
                    // dialog if the activity is still active.
                    Toast.makeText(folderLoginProgressDialog.getActivity(),
                            R.string.folder_login_invalid_password, android.widget.Toast.LENGTH_SHORT).show();
                    folderLoginProgressDialog.accessibilityDelegate.onFolderAccessDenied(
                            folderLoginProgressDialog.folder, folderLoginProgressDialog.accessCallBack);
                } else {

                    // Any other status gets a general error toast but follows the same re-denial
                    // path.
                    Toast.makeText(folderLoginProgressDialog.getActivity(),
                            R.string.folder_login_error, android.widget.Toast.LENGTH_SHORT).show();
                    folderLoginProgressDialog.accessibilityDelegate.onFolderAccessDenied(
                            folderLoginProgressDialog.folder, folderLoginProgressDialog.accessCallBack);
                }

            } else {
                // Cancelled command: onCancelled runs, and the listener handles the cancel itself
                // only when that returns false (ReadActivity, for example, then closes). A null
                // callback skips both steps.
                if (folderLoginProgressDialog.accessCallBack != null
                        && !folderLoginProgressDialog.accessCallBack.onCancelled()) {
                    folderLoginProgressDialog.accessController.onFolderAccessCancelled(folderLoginProgressDialog.folder);
                }
            }
        }
    }

    /**
     * The four fields are set in onAttach; the host activity must implement both interfaces, or
     * the casts throw ClassCastException.
     */
    private AccessibilityErrorDelegate accessibilityDelegate;
    private FolderPasswordListener accessController;
    /**
     * The activity's pendingCallBack as it was at attach time; later changes there do not reach
     * this dialog.
     */
    private AccessCallBack accessCallBack;
    private MailBoxFolder folder;

    public static FolderLoginProgressDialog newInstance(MailBoxFolder folder, String folderPassword) {
        FolderLoginProgressDialog folderLoginProgressDialog = new FolderLoginProgressDialog();
        Bundle args = createArguments(folder, folderPassword);
        folderLoginProgressDialog.setArguments(args);
        return folderLoginProgressDialog;
    }

    protected static Bundle createArguments(MailBoxFolder folder, String folderPassword) {
        // The folder and the password are stored in the arguments bundle under "folder" and
        // "folderPassword".
        Bundle ret = createArgs(0, R.string.operation_is_in_progress);
        ret.putSerializable("folder", folder);
        ret.putString("folderPassword", folderPassword);
        return ret;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        accessibilityDelegate = (AccessibilityErrorDelegate) activity;
        accessController = (FolderPasswordListener) activity;
        accessCallBack = accessController.getAccessCallBack();
        folder = (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        // A dialog recreated from saved state is dismissed at once.
        if (outState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void startOperation() {
        // The listener has to be set here, because getCompleteListener passes it to the request
        // submitted below.
        setCompleteListener(new OnFolderLoginComplete(this));
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getDataManager().getMailboxContext();
        // The mailbox context's current folder is switched to the locked folder before the login
        // is sent.
        mailboxContext.setFolder(getFolder().getId());
        Activity activity = getSupportActivity();
        getDataManager().submitRequest(
                ServerCommand.createRequest(activity, mailboxContext,
                        new ProfileLoadCommand(activity, mailboxContext, 
                                new FolderLogin(getFolder().getId(), getFolderPassword()))),
                1, getCompleteListener());

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads the arguments rather than the field set in onAttach; both hold the folder passed to
     * newInstance.
     */
    public MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    public String getFolderPassword() {
        return getArguments().getString("folderPassword");
    }

}
