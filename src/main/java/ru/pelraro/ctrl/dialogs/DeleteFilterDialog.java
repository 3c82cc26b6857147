/*
 * Deletes one or more mail filters of an account on the server, behind a progress dialog, and
 * reports the outcome with a toast. The filter ids and account name travel in the argument bundle.
 * startOperation runs an action through the accessor that installs a fresh completion listener and
 * calls deleteFilter. Cancellation or denial of access dismisses the dialog. When the command
 * finishes, the nested listener runs the base dispatch and then chooses a success or error toast
 * from the server status.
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

public class DeleteFilterDialog extends BaseCommandCompleteDialog {

    /**
     * This key and the next hold the same strings as those in DeleteFilterConfirmDialog, but they
     * are separate private constants.
     */
    private static final String ARG_FILTERS = "filters";
    private static final String ARG_ACCOUNT_NAME = "account_name";

    public static DeleteFilterDialog newInstance(String accountName, String... filters) {
        DeleteFilterDialog dialog = new DeleteFilterDialog();
        dialog.setArguments(createArguments(0, R.string.filter_deleting_progress, accountName, filters));
        return dialog;
    }

    protected static Bundle createArguments(int title, int message, String accountName, String... filters) {
        Bundle args = BaseCommandCompleteDialog.createArgs(title, message);
        // A call with no filters stores an empty array, which deleteFilter then receives
        // unchanged.
        args.putStringArray(ARG_FILTERS, filters);
        args.putString(ARG_ACCOUNT_NAME, accountName);
        return args;
    }

    @Override
    protected void startOperation() {
        final AccessibilityAction action = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder delegate) throws AccessibilityException {
                // A new listener is installed on every run of the action, including the rerun
                // after access is granted.
                setCompleteListener(new DeleteFilterCompleteDialog(DeleteFilterDialog.this));
                String[] filters = getArguments().getStringArray(ARG_FILTERS);
                // Argument order is holder, listener, account name, filters; createFilter in
                // CreateFilterDialog takes its arguments in a different order.
                getDataManager().deleteFilter(delegate, getCompleteListener(), getArguments().getString(ARG_ACCOUNT_NAME), filters);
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
                // After access is granted the action is run again with this callback; the dialog
                // dismisses itself when it completes.
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
                dismissAllowingStateLoss();
            }
        });
    }

    private static class DeleteFilterCompleteDialog extends OnCompleteDialog {

        public DeleteFilterCompleteDialog(BaseCommandCompleteDialog eventListener) {
            super(eventListener);
        }

        @Override
        protected void dispatchResult(BaseCommandCompleteDialog exitDialog, int resultCode) {
            // The base dispatch always runs first. Any status other than OK gives the error toast,
            // and nothing is logged, unlike folder creation.
            super.dispatchResult(exitDialog, resultCode);
            // The command must be a ServerCommand, or the cast throws ClassCastException.
            ServerRequest.Status status = ((ServerCommand) getCommand()).getStatus();
            switch (status) {
                case OK:
                    Toast.makeText(exitDialog.getActivity(), R.string.delete_filter_status_ok, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(exitDialog.getActivity(), R.string.delete_filter_status_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
