/*
 * Progress dialog that saves a filter for an account. newInstance stores the account name, filter
 * parameters and filter id. startOperation runs the update through the accessor and the
 * application's data manager. FilterUpdateCompleteDialog turns the finished FilterCommand into
 * toasts and, on success, into a result intent that carries the updated filter id. If access is
 * cancelled or denied, the dialog is dismissed.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.FilterCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.MiscUtils;

public class FilterUpdateDialog extends BaseCommandCompleteDialog {

    public final static String FILTER_ID_KEY = "filter_id";
    /**
     * Key of the result extra that holds filterCommand.getFilterValue() after a successful save.
     */
    public final static String UPDATED_FILTER_ID_KEY = "updated_filter_id";
    public static final String ACCOUNT_NAME_KEY = "account_name";
    public static final String FILTER_PARAMETERS_KEY = "filter_parameters";

    public static BaseCommandCompleteDialog newInstance(String accountName, FilterParameters parameters, String filterId) {
        BaseCommandCompleteDialog result = new FilterUpdateDialog();
        Bundle args = createArgs(0, R.string.filter_saving_progress);
        args.putSerializable(FILTER_PARAMETERS_KEY, parameters);
        args.putString(ACCOUNT_NAME_KEY, accountName);
        args.putString(FILTER_ID_KEY, filterId);
        result.setArguments(args);
        return result;
    }

    @Override
    protected void startOperation() {
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // Created on each attempt, so a retried action reports to a fresh listener bound
                // to this dialog.
                setCompleteListener(new FilterUpdateCompleteDialog(FilterUpdateDialog.this));
                // The data manager is read from the application object, so the application context
                // must be a MailApplication or this cast fails.
                CommonDataManager dm = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
                dm.updateFilter(getArguments().getString(ACCOUNT_NAME_KEY),
                        holder, (FilterParameters) getArguments().getSerializable(FILTER_PARAMETERS_KEY),
                        getArguments().getString(FILTER_ID_KEY), getCompleteListener());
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
                // The progress dialog stays while the retried action runs; the result arrives
                // through the listener.
                getAccessor().access(action, this);
            }

            @Override
            public void onAccessDenied() {
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Completion handler that reads the command it holds and decides which toasts the user sees
     * and whether a result is sent.
     */
    private static class FilterUpdateCompleteDialog extends OnCompleteDialog {

        public FilterUpdateCompleteDialog(BaseCommandCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        protected void dispatchResult(BaseCommandCompleteDialog dialog, int result) {
            FilterCommand filterCommand = (FilterCommand)getCommand();

            // Checked before and apart from the status. For example, two matched senders select
            // the plural form for 2, and its format argument is filled with both addresses joined
            // by MiscUtils.joinWithComma.
            if(filterCommand.getMatchedSenders() != null && filterCommand.getMatchedSenders().size() > 0) {
                Resources rsrc = dialog.getResources();
                String message = rsrc.getQuantityString(R.plurals.filterAlreadyExist, filterCommand.getMatchedSenders().size());
                String emailsSet = MiscUtils.joinWithComma(filterCommand.getMatchedSenders());
                Toast.makeText(dialog.getActivity(), String.format(message, emailsSet), Toast.LENGTH_LONG).show();
            }
            // Only an OK status passes the result on through sendResult; any other status shows
            // the failure toast and the target receives nothing from this handler.
            if (filterCommand.getStatus() == ServerRequest.Status.OK) {
                Toast.makeText(dialog.getActivity(), R.string.filter_has_been_changed, Toast.LENGTH_LONG).show();
                Intent data = new Intent();
                data.putExtra(UPDATED_FILTER_ID_KEY, filterCommand.getFilterValue());
                super.sendResult(dialog, result, data);
            } else {
                Toast.makeText(dialog.getActivity(), R.string.unable_to_change_filter, Toast.LENGTH_LONG).show();
            }
        }
    }

}
