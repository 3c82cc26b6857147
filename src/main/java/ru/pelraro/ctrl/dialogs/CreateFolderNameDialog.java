/*
 * Collects a name for a new folder, checks it, and hands off to AddFolderDialog. It reuses the
 * input field and layout of RenameFolderDialog. onPositive keeps the dialog open with a toast if
 * the name is empty or isNameTaken reports a conflict. Otherwise it dismisses itself and shows the
 * folder-creating dialog, aimed at the same target fragment with REQUEST_CODE.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Toast;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.RenameFolderDialog;

public class CreateFolderNameDialog extends RenameFolderDialog {

    /**
     * Request code that the AddFolderDialog is registered with on the target fragment.
     */
    public static final int REQUEST_CODE = 31;
    public static final String ARG_ACCOUNT_NAME = "account_name";

    public static CreateFolderNameDialog newInstance(String accountName, List<MailBoxFolder> existFolders) {
        CreateFolderNameDialog dialog = new CreateFolderNameDialog();
        Bundle args = createArguments(R.string.add_folder, 0);
        args.putString(ARG_ACCOUNT_NAME, accountName);
        // The list is copied into an ArrayList so the stored value is Serializable whatever List
        // implementation the caller passes.
        args.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
        dialog.setArguments(args);
        return dialog;
    }

    public static final String TAG_CREATE_FOLDER = "create_folder_dialog";

    @Override
    protected void onPositive() {
        String folderName = getPasswordField().getText().toString();
        // An empty or null name stops here with a toast, before the conflict check runs.
        if (TextUtils.isEmpty(folderName)) {
            Toast.makeText(getSupportActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
            return;
        }
        if (isNameTaken(folderName)) {
            Toast.makeText(getSupportActivity(), getString(R.string.folder_name_conflict, folderName), Toast.LENGTH_LONG).show();
            return;
        }
        dismiss();
        // The folder is built with id -1L and the typed text. The account name comes from this
        // dialog's arguments.
        MailBoxFolder folder = new MailBoxFolder(getPasswordField().getText().toString(), -1L);
        folder.setAccountName(getArguments().getString(ARG_ACCOUNT_NAME));
        BaseCommandCompleteDialog dialog = AddFolderDialog.newInstance(folder);
        // The target fragment is forwarded so the result goes to the fragment that opened this
        // dialog, not to this one, which is already dismissed.
        dialog.setTargetFragment(getTargetFragment(), REQUEST_CODE);
        dialog.showAllowingStateLoss(getFragmentManager(), TAG_CREATE_FOLDER);
    }

}
