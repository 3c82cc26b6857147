/*
 * Confirmation before marking messages as not spam. On confirmation, performAction starts
 * MarkNoSpamCommandDialog with the same mail ids, aimed at the same target fragment with
 * REQUEST_CODE_MOVE. Like the logout dialog, it is always shown and cannot be suppressed.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.util.FlurryEvent;

public class MarkNoSpamConfirmDialog extends BaseSwitchableDialog {

    public static final String TAG_MARK_NO_SPAM = "MarkNoSpam";

    public static MarkNoSpamConfirmDialog newInstance(String... mailIds) {
        MarkNoSpamConfirmDialog dialog = new MarkNoSpamConfirmDialog();
        dialog.setArguments(createArguments("", 0L, R.string.mapp_mark_no_spam_dialog_title,
                R.string.mapp_mark_no_spam_confirm, mailIds));
        return dialog;
    }

    public static MarkNoSpamConfirmDialog newInstanceWithEvent(FlurryEvent event, String... mailIds) {
        MarkNoSpamConfirmDialog dialog = newInstance(mailIds);
        Bundle arguments = dialog.getArguments();
        // The event is stored under "flurry"; this class never reads it back.
        arguments.putSerializable("flurry", event);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public boolean isShowAgainAllowed() {
        return false;
    }

    @Override
    boolean shouldShowDialog() {
        return true;
    }

    @Override
    protected void performAction() {
        // The mail ids saved by createArguments are passed straight through to the command.
        final DialogFragment dialog =
                MarkNoSpamCommandDialog.newInstance(getArguments().getStringArray("mailIds"));
        dialog.setTargetFragment(getTargetFragment(), DialogArgumentKeys.REQUEST_CODE_MOVE);
        // This uses show() rather than the showAllowingStateLoss used by the other dialogs here.
        dialog.show(getFragmentManager());
    }
}
