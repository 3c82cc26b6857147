/*
 * Deletes one mail folder on the server behind a progress dialog and reports the result with a
 * toast. The folder is serialized into the argument bundle by newInstance. startOperation runs an
 * action through the accessor that installs a completion listener and calls deleteFolder. After
 * access is granted the action reruns; cancellation or denial dismisses the dialog. The nested
 * listener maps the server status to one of three messages after the base dispatch has run.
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

public class DeleteFolderDialog extends BaseCommandCompleteDialog {

    /**
     * Private key for the serializable MailBoxFolder to delete.
     */
    private static final String ARG_FOLDER = "folder";

    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        dialog.setArguments(createArguments(0, R.string.folder_deleting_progress, folder));
        return dialog;
    }

    protected static Bundle createArguments(int title, int message, MailBoxFolder folder) {
        Bundle args = BaseCommandCompleteDialog.createArgs(title, message);
        args.putSerializable(ARG_FOLDER, folder);
        return args;
    }

    @Override
    protected void startOperation() {
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder delegate) throws AccessibilityException {
                // A fresh listener is installed each time the action runs, so a rerun never reuses
                // the previous one.
                setCompleteListener(new DeleteFolderCompleteDialog(DeleteFolderDialog.this));
                // The folder is read back from the arguments on every run, so the instance the
                // data manager gets comes from the bundle.
                MailBoxFolder folder = (MailBoxFolder) getArguments().getSerializable(ARG_FOLDER);
                getDataManager().deleteFolder(delegate, folder, getCompleteListener());
            }
        };
        getAccessor().access(action, new AccessCallBack() {

            @Override
            public boolean onCancelled() {
                dismissAllowingStateLoss();
                return true;
            }

            @Override
            public void onAccessed() {
                // After access is granted the action is rerun with this same callback; the
                // dialog is dismissed when it completes.
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
                dismissAllowingStateLoss();
            }
        });
    }

    private static class DeleteFolderCompleteDialog extends OnCompleteDialog {

        public DeleteFolderCompleteDialog(BaseCommandCompleteDialog eventListener) {
            super(eventListener);
        }

        @Override
        protected void dispatchResult(BaseCommandCompleteDialog exitDialog, int resultCode) {
            // Base dispatch first, then the toast chosen from the status.
            super.dispatchResult(exitDialog, resultCode);
            // The command must be a ServerCommand, or the cast throws ClassCastException.
            ServerRequest.Status status = ((ServerCommand) getCommand()).getStatus();
            switch (status) {
                case OK:
                    Toast.makeText(exitDialog.getActivity(), R.string.delete_folder_status_ok, Toast.LENGTH_SHORT).show();
                    break;
                // A folder that no longer exists gets its own message, which uses the
                // rename-folder string resource. Every other status except OK falls through to the
                // generic error.
                case ERROR_FOLDER_NOT_EXIST:
                    Toast.makeText(exitDialog.getActivity(), R.string.rename_folder_status_not_exits, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(exitDialog.getActivity(), R.string.delete_folder_status_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
