/*
 * Asks the user to confirm deleting one or more filters before DeleteFilterDialog runs.
 * newInstance stores the folder id, the account name and the filter ids. onAttach copies them into
 * fields, so they are set before onCreateDialog builds the alert, whose message includes the
 * folder id. Pressing OK launches DeleteFilterDialog with the same target fragment and request
 * code. Pressing Cancel calls cancelDeletion, which has an empty body.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class DeleteFilterConfirmDialog extends BaseDialogFragment {

    public static final String ARG_FILTERS = "filters";
    public static final String ARG_FOLDER = "folder";
    /**
     * Private key, read only by createArguments and onAttach.
     */
    private static final String ARG_ACCOUNT_NAME = "account_name";

    public static final String TAG_DELETE_FILTER_DIALOG = "delete_filter_dialog";
    /**
     * This field and the two below are filled from the arguments in onAttach.
     */
    private String folderId;
    private String[] filters;
    private String accountName;

    public static DeleteFilterConfirmDialog newInstance(String folderId, String accountName, String... filters) {
        DeleteFilterConfirmDialog dialog = new DeleteFilterConfirmDialog();
        dialog.setArguments(createArguments(folderId, accountName, filters));
        return dialog;
    }

    protected static Bundle createArguments(String folderId, String accountName, String... filters) {
        Bundle bundle = new Bundle();
        // The filters are varargs, so a call with no filters stores an empty array rather than
        // null.
        bundle.putStringArray(ARG_FILTERS, filters);
        bundle.putString(ARG_FOLDER, folderId);
        bundle.putString(ARG_ACCOUNT_NAME, accountName);
        return bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(R.string.delete_filter)
                .setMessage(getString(R.string.delete_filter_confirmation, folderId))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDeletion();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        cancelDeletion();
                    }
                })
                .create();
        return builder.create();
    }

    private void cancelDeletion() {
    }

    private void confirmDeletion() {
        // The filter ids and account name cached in onAttach are handed on to the deleting dialog.
        DeleteFilterDialog dialog = DeleteFilterDialog.newInstance(accountName, filters);
        // The deleting dialog inherits this dialog's target fragment and request code, so its
        // result reaches whoever asked for the confirmation.
        dialog.setTargetFragment(getTargetFragment(), getTargetRequestCode());
        dialog.showAllowingStateLoss(getFragmentManager(), TAG_DELETE_FILTER_DIALOG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateDialog in the fragment lifecycle, so folderId is ready when
        // the confirmation message is formatted.
        folderId = getArguments().getString(ARG_FOLDER);
        accountName = getArguments().getString(ARG_ACCOUNT_NAME);
        filters = getArguments().getStringArray(ARG_FILTERS);
    }
}
