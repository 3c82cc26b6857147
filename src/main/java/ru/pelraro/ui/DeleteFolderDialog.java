/*
 * Asks the user to confirm deleting a mail folder. On confirmation it hands off to a second dialog
 * fragment with the same simple name in the controller dialogs package. The folder travels through
 * the fragment arguments as a Serializable and is read back in onAttach, so it is set before
 * onCreateDialog builds the message. The target fragment and request code set on this dialog are
 * copied to the follow-up dialog so its result reaches the same receiver.
 */
package ru.pelraro.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

import ru.pelraro.ctrl.dialogs.BaseDialogFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class DeleteFolderDialog extends BaseDialogFragment {

    public static final String TAG_DELETE_FOLDER = "delete_folder_dialog";

    private MailBoxFolder folder;

    public static final String ARG_FOLDER = "folder";

    /**
     * Use this factory rather than the constructor, because it puts the folder into the arguments
     * bundle that onAttach reads.
     */
    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog fragment = new DeleteFolderDialog();
        fragment.setArguments(createArguments(folder));
        return fragment;
    }

    protected static Bundle createArguments(MailBoxFolder folder) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FOLDER, folder);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(R.string.delete_folder)
                .setMessage(getString(R.string.delete_folder_confirmation, folder.getName(getActivity())))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFolder();
                        dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelDelete();
                    }
                }).create();
        return builder.create();
    }

    private void onCancelDelete() {
        // Nothing to do
    }

    private void deleteFolder() {
        ru.pelraro.ctrl.dialogs.DeleteFolderDialog deleteDialog = ru.pelraro.ctrl.dialogs.DeleteFolderDialog.newInstance(folder);
        deleteDialog.setTargetFragment(getTargetFragment(), getTargetRequestCode());
        // Shown with state loss allowed, so the transaction is not rejected if the activity has
        // already saved its state.
        deleteDialog.showAllowingStateLoss(getFragmentManager(), TAG_DELETE_FOLDER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        folder = (MailBoxFolder) getArguments().getSerializable(ARG_FOLDER);
    }
}
