/*
 * Creates a mail filter on the server for one account, behind a progress dialog. newInstance
 * stores the filter parameters and the account name. startOperation runs an action that reads them
 * back and calls createFilter on the application's data manager with a fresh completion listener.
 * After access is granted, the same action is rerun with the same callback; cancellation or denial
 * dismisses the dialog. On completion the listener may first warn about senders that already match
 * a filter, then shows one of three outcome toasts. Only the OK outcome passes on to the base
 * dispatch.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.FilterMatchCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.MiscUtils;

public class CreateFilterDialog extends BaseCommandCompleteDialog {

    /**
     * Account the filter is created for; it is passed to createFilter as its first argument.
     */
    public static final String ARG_ACCOUNT_NAME = "account_name";
    /**
     * Holds the serializable FilterParameters that describe the filter.
     */
    public static final String ARG_FILTER_PARAMETERS = "filter_parameters";

    public static CreateFilterDialog newInstance(FilterParameters parameters, String accountName) {
        CreateFilterDialog dialog = new CreateFilterDialog();
        Bundle bundle = BaseCommandCompleteDialog.createArgs(0, R.string.filter_creating_progress);
        bundle.putSerializable(ARG_FILTER_PARAMETERS, parameters);
        bundle.putString(ARG_ACCOUNT_NAME, accountName);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void startOperation() {
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                setCompleteListener(new CreateFilterCompleteDialog(CreateFilterDialog.this));
                // The data manager comes from the application object reached through getActivity,
                // so the action needs the fragment to be attached to an activity when it runs.
                MailApplication dataTransceiver = (MailApplication) getActivity().getApplicationContext();
                CommonDataManager dataManager = dataTransceiver.getDataManager();
                FilterParameters parameters = (FilterParameters) getArguments().getSerializable(ARG_FILTER_PARAMETERS);
                // Argument order here is account name, holder, parameters, listener; deleteFilter
                // in DeleteFilterDialog takes a different order.
                dataManager.createFilter(getArguments().getString(ARG_ACCOUNT_NAME), callBackHolder, parameters, getCompleteListener());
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
                dismissAllowingStateLoss();
            }
        });
    }

    private static class CreateFilterCompleteDialog extends OnCompleteDialog {

        public CreateFilterCompleteDialog(BaseCommandCompleteDialog eventListener) {
            super(eventListener);
        }

        @Override
        protected void dispatchResult(final BaseCommandCompleteDialog eventListener, int resultCode) {
            // The command is cast to FilterMatchCommand, so the listener must hold that command
            // type.
            FilterMatchCommand command = (FilterMatchCommand) getCommand();
            // A null list and an empty list both skip the warning. With three matched senders, the
            // plural form for 3 is chosen and the three names, joined by MiscUtils.joinWithComma,
            // become the single format argument.
            if (command.getMatchedSenders() != null && command.getMatchedSenders().size() > 0) {
                final String quantityString = eventListener.getResources()
                        .getQuantityString(R.plurals.filterAlreadyExist, command.getMatchedSenders().size());

                Toast.makeText(eventListener.getActivity(), String.format(quantityString,
                        MiscUtils.joinWithComma(command.getMatchedSenders())), Toast.LENGTH_LONG).show();
            }
            // Only OK calls super.dispatchResult, so failures never reach the base result
            // handling. A failure with isMatched() true shows the over-limit text; any other
            // failure shows the generic one. The matched-senders warning can appear alongside any
            // of the three.
            if (command.getStatus() == ServerRequest.Status.OK) {
                Toast.makeText(eventListener.getActivity(), R.string.filter_has_been_added, Toast.LENGTH_LONG).show();
                super.dispatchResult(eventListener, resultCode);
            } else if (command.isMatched()) {
                Toast.makeText(eventListener.getActivity(), R.string.filter_over_limit_error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(eventListener.getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
            }
        }
    }
}
