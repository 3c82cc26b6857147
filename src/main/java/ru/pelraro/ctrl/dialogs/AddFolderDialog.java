/*
 * Runs the server request that creates one mail folder behind a progress dialog, then reports the
 * result with a toast. newInstance puts the folder in the argument bundle. startOperation asks the
 * accessor to run an action that installs a completion listener and passes the folder to the data
 * manager. If access must be granted first, onAccessed reruns the same action with the same
 * callback; cancellation or denial only dismisses the dialog. The nested listener reads the
 * finished command's status, picks the toast text and logs every status other than OK.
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

public class AddFolderDialog extends BaseCommandCompleteDialog {

    /**
     * Bundle key for the serializable folder. It is package-visible, unlike the private keys in
     * the sibling dialogs.
     */
    static final String ARG_FOLDER = "folder";

    public static BaseCommandCompleteDialog newInstance(MailBoxFolder folder) {
        BaseCommandCompleteDialog dialog = new AddFolderDialog();
        // Title resource 0 and the creating-in-progress message go to the base createArgs, and the
        // folder is added on top.
        dialog.setArguments(createArguments(0, R.string.folder_creating_progress, folder));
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
                // The listener is created inside the action, so each rerun after onAccessed
                // installs a fresh one before the request goes out. The data manager gets it back
                // through getCompleteListener.
                setCompleteListener(new AddFolderCompleteDialog(AddFolderDialog.this));
                getDataManager().createFolder(delegate, (MailBoxFolder) getArguments()
                        .getSerializable(ARG_FOLDER), getCompleteListener());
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
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
                dismissAllowingStateLoss();
            }
        });
    }

    private static class AddFolderCompleteDialog extends OnCompleteDialog {

        public AddFolderCompleteDialog(BaseCommandCompleteDialog eventListener) {
            super(eventListener);
        }

        @Override
        protected void dispatchResult(BaseCommandCompleteDialog exitDialog, int resultCode) {
            // The base dispatch runs first, whatever the status, and only then is the toast
            // chosen.
            super.dispatchResult(exitDialog, resultCode);
            // This cast needs the command held by the listener to be a ServerCommand; any other
            // type throws ClassCastException here.
            ServerRequest.Status status = ((ServerCommand) getCommand()).getStatus();
            switch (status) {
                case OK:
                    Toast.makeText(exitDialog.getActivity(), R.string.add_folder_status_ok, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(exitDialog.getActivity(), R.string.add_folder_status_error, Toast.LENGTH_SHORT).show();
            }
            // Only failures are logged, using the status constant's name; a status of OK shows the
            // success toast and logs nothing.
            if (status != ServerRequest.Status.OK) {
                Flurry.logFoldersError(status.toString());
            }
        }
    }
}
