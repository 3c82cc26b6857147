/*
 * Confirmation for moving mails. Confirming runs performAction, which asks the accessor to move
 * the given mail ids through the mailbox data manager, using the folder id stored in the
 * arguments. The check box is hidden, so no show-again preference is saved. The second factory
 * also stores an event that the base class tracks when the user confirms.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.util.FlurryEvent;

public class MoveFromTrashDialog extends BaseSwitchableDialog {

    public static final String MOVE_FROM_TRASH_TAG = "MoveFromTrash";

    public static MoveFromTrashDialog newInstance(String... mailIds) {
        MoveFromTrashDialog dlg = new MoveFromTrashDialog();
        dlg.setArguments(createArguments("", -1L, R.string.mapp_move_to_bin_dialog_title, R.string.mapp_delete_confirm, mailIds));
        return dlg;
    }

    public static MoveFromTrashDialog newInstance(FlurryEvent event, String... mailIds) {
        MoveFromTrashDialog dlg = newInstance(mailIds);
        Bundle args = dlg.getArguments();
        // Added to the same bundle created by createArguments; the base class reads this key in
        // onConfirmed.
        args.putSerializable("flurry", event);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    protected void performAction() {
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // Mail ids and folder id are read at the time of each attempt, so a retry uses the
                // same arguments.
                MoveFromTrashDialog.this.getMailboxDataManager().moveMail(holder, getArguments().getLong("folderId"), null, getArguments().getStringArray("mailIds"));
            }
        };
        // Cancel and denial do nothing, so the move is simply not made; granted access retries the
        // same action with this callback.
        getAccessor().access(action, new AccessCallBack() {

            @Override
            public boolean onCancelled() {
                return true;
            }

            @Override
            public void onAccessed() {
                MoveFromTrashDialog.this.getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    @Override
    public boolean isShowAgainAllowed() {
        return false;
    }

    @Override
    boolean shouldShowDialog() {
        return true;
    }

}
