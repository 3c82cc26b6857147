/*
 * Progress dialog that empties one folder. The folder id is stored in the arguments, and
 * startOperation asks the accessor to run the clean action. The data manager is given a completion
 * listener tied to this dialog. When access is cancelled or denied, the dialog is dismissed
 * without cleaning.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;

public class CleanFolderDialog extends BaseCommandCompleteDialog
{
    static final String FOLDER_KEY = "folder";

    public static BaseCommandCompleteDialog newInstance(long folderId)
    {
        BaseCommandCompleteDialog result = new CleanFolderDialog();
        result.setArguments(createArguments(0, R.string.cleaning_progress, folderId));
        return result;
    }

    protected static Bundle createArguments(int title, int message, long folder)
    {
        Bundle args = createArgs(title, message);
        args.putLong(FOLDER_KEY, folder);
        return args;
    }

    @Override
    protected void startOperation()
    {
        final AccessibilityAction action = new AccessibilityAction()
        {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException
            {
                // A new listener is created on every attempt, so a retry after access is granted
                // replaces the previous listener.
                setCompleteListener(new OnCompleteDialog(CleanFolderDialog.this));
                getDataManager().cleanFolder(holder, getArguments().getLong(FOLDER_KEY), getCompleteListener());
            }
        };
        getAccessor().access(action, new AccessCallBack()
        {
            @Override
            public boolean onCancelled()
            {
                dismissAllowingStateLoss();
                return true;
            }

            @Override
            public void onAccessed()
            {
                // On granted access the action is retried; the progress dialog closes when it
                // completes.
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied()
            {
                dismissAllowingStateLoss();
            }
        });
    }
}
