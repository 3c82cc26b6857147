/*
 * Confirmation shown before clearing a folder. Confirming only notifies listeners and opens
 * CleanFolderDialog for the same folder id; it skips the base confirm steps, so no action hook or
 * preference save runs here, and the check box is hidden.
 */
package ru.pelraro.ctrl.dialogs;

import com.my.mail.R;

public class CleanMailboxDialog extends BaseSwitchableDialog {
    
    public static CleanMailboxDialog newInstance(long folderId) {
        CleanMailboxDialog dlg = new CleanMailboxDialog();
        dlg.setArguments(createArguments("", folderId, R.string.mailbox_clean_dialog_text_part_1, R.string.mailbox_clean_dialog_text_part_2));
        return dlg;
    }

    @Override
    protected void onConfirmed() {
        notifyConfirmed();
        CleanFolderDialog.newInstance(getArguments().getLong("folderId")).show(getFragmentManager());
    }

    @Override
    public boolean isShowAgainAllowed() {
        return false;
    }

    @Override
    boolean shouldShowDialog()
    {
        return true;
    }
}
