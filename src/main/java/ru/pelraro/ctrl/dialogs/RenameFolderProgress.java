/*
 * Shows a progress dialog while a folder rename is sent to the server. startOperation runs an
 * action through the accessor. The action creates an OnFolderRenameComplete bound to this dialog
 * and hands it, with the folder from the arguments, to the data manager's updateFolder. If access
 * is cancelled or denied, the dialog closes. On completion the base class dismisses the dialog and
 * reports RESULT_OK to the target fragment; a toast then gives the server status, and non-OK
 * statuses are logged through Flurry.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.widget.Toast;

import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.Flurry;

public class RenameFolderProgress extends BaseCommandCompleteDialog {

    private static final String folderArg = "folder";

    public static RenameFolderProgress newInstance(MailBoxFolder folder) {
        RenameFolderProgress openFolderProgress = new RenameFolderProgress();
        openFolderProgress.setArguments(createArgs(0, R.string.folder_renaming_progress, folder));
        return openFolderProgress;
    }

    protected static Bundle createArgs(int titleRes, int messageRes, MailBoxFolder folder) {
        // Reuses the base keys for title and message and adds the folder, which must be
        // Serializable to be stored.
        Bundle bundle = createArgs(titleRes, messageRes);
        bundle.putSerializable(folderArg, folder);
        return bundle;
    }

    @Override
    protected void startOperation() {
        final AccessibilityAction action =  new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
                // The listener is created inside the action, so it exists only once access runs,
                // and each run replaces it.
                setCompleteListener(new OnFolderRenameComplete(RenameFolderProgress.this));
                // Read from the arguments, so a recreated fragment still finds the folder.
                MailBoxFolder folder = (MailBoxFolder) getArguments().getSerializable(folderArg);
                getDataManager().updateFolder(accessCallBackHolder, folder, getCompleteListener());
            }
        };
        getAccessor().access(action, new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                // Cancelling access also closes the progress dialog, even after its state has been
                // saved.
                dismissAllowingStateLoss();
                return true;
            }

            @Override
            public void onAccessed() {
                // Once access is granted, the action is run again through the accessor; the
                // progress dialog stays until the command completes.
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
                dismissAllowingStateLoss();
            }
        });
    }

    protected static class OnFolderRenameComplete extends BaseCommandCompleteDialog.OnCompleteDialog {
        private static final long serialVersionUID = -5402401040533020258L;

        public OnFolderRenameComplete(BaseCommandCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        protected void dispatchResult(BaseCommandCompleteDialog dialog, int resultCode) {
            // The target gets RESULT_OK before the toast, whatever the status. The command here
            // must be a ServerCommand for the cast to succeed.
            super.dispatchResult(dialog, resultCode);
            ServerRequest.Status status = ((ServerCommand) getCommand()).getStatus();
            switch (status) {
                case ERROR_FOLDER_NOT_EXIST:
                    Toast.makeText(dialog.getActivity(), R.string.rename_folder_status_not_exits, Toast.LENGTH_SHORT).show();
                    break;
                case OK:
                    Toast.makeText(dialog.getActivity(), R.string.rename_folder_status_ok, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(dialog.getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Every status except OK, including ERROR_FOLDER_NOT_EXIST, is logged by its name.
            if (status != ServerRequest.Status.OK)
                Flurry.logFoldersError(status.toString());
        }
    }
}
