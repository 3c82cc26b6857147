/*
 * Headless command that marks the given messages as not spam; it is started by
 * MarkNoSpamConfirmDialog. startOperation reads the mail ids and runs an action that registers a
 * plain OnCompleteDialog and calls markNoSpam. Once access is granted the same action reruns, and
 * cancellation dismisses the fragment.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;

public class MarkNoSpamCommandDialog extends HeadlessCommandDialog {

    /**
     * Package-private factory. The arguments hold only the mail ids, with no title or message,
     * unlike the progress dialogs.
     */
    static BaseCommandCompleteDialog newInstance(String... mailIds) {
        BaseCommandCompleteDialog dialog = new MarkNoSpamCommandDialog();
        Bundle args = new Bundle();
        args.putStringArray("mailIds", mailIds);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startOperation() {
        markNoSpam2(getArguments().getStringArray("mailIds"));
    }

    private void markNoSpam2(final String... mailIds) {
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder delegate) throws AccessibilityException {
                // A plain OnCompleteDialog is used, so no status toast of its own is shown.
                setCompleteListener(new OnCompleteDialog(MarkNoSpamCommandDialog.this));
                getDataManager().markNoSpam(delegate, getCompleteListener(), mailIds);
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
            }
        });
    }
}
