/*
 * Shows a progress dialog while a command runs and keeps the running command linked to the dialog
 * across recreation. onAttach fills the data manager and accessor that startOperation needs. On
 * first creation onCreate calls the subclass's startOperation, whose OnCompleteDialog acts as the
 * command's CompletionListener. The listener is stored in the instance state; on recreation it is
 * bound to the new dialog and replays a completion that arrived in between. Completion dismisses
 * the dialog and reports RESULT_OK to the target fragment.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Base progress dialog that waits for a command to complete
 */
public abstract class BaseCommandCompleteDialog extends DialogFragment {

    protected static final String messageArg = "message";

    protected static final String cancelableArg = "cancelable";

    private static final String titleArg = "title";

    private static final String listenerArg = "complete_listener";
    private SimpleAccessor accessor;
    private CommonDataManager dataManager;
    private OnCompleteDialog completeListener;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseMailActivity whose application is a MailApplication; otherwise
        // these casts throw ClassCastException.
        dataManager = ((MailApplication)activity.getApplication()).getDataManager();
        accessor = ((BaseMailActivity)activity).getAccessor();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getSupportActivity());
        // -1 means no message was stored, so the dialog shows no text.
        int messageRes = getArguments().getInt(messageArg, -1);
        if (messageRes != -1) {
            progressDialog.setMessage(getString(messageRes));
        }
        // createArgs stores no cancelable flag, so the dialog cannot be cancelled unless a
        // subclass adds one.
        setCancelable(getArguments().getBoolean(cancelableArg, false));
        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored listener is pointed at this new instance, and a command that already
            // finished is delivered now. startOperation is not called, so the command is not
            // started a second time.
            completeListener = (OnCompleteDialog) savedInstanceState.getSerializable(listenerArg);
            completeListener.onAttachDialog(this);
        } else {
            startOperation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving happens before onDetach drops the listener, so recreation still finds it.
        outState.putSerializable(listenerArg, completeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the reference is cut, a completion arriving with no dialog attached only records
        // completed and the command for a later replay.
        if (completeListener != null) {
            completeListener.clearDialogRef();
            completeListener = null;
        }
    }

    /**
     * Base method to init parameters of dialog
     */
    protected static Bundle createArgs(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt(titleArg, titleRes);
        args.putInt(messageArg, messageRes);
        return args;
    }

    /**
     * Starts the operation; called when the dialog is created without a saved state
     */
    protected abstract void startOperation();

    protected SimpleAccessor getAccessor() {
        return accessor;
    }

    protected void setAccessor(SimpleAccessor accessor) {
        this.accessor = accessor;
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    protected void setDataManager(CommonDataManager dataManager) {
        this.dataManager = dataManager;
    }

    protected OnCompleteDialog getCompleteListener() {
        return completeListener;
    }

    protected void setCompleteListener(OnCompleteDialog completeListener) {
        this.completeListener = completeListener;
    }

    public static class OnCompleteDialog implements Serializable, CompletionListener{
        private static final long serialVersionUID = 2177291773415426935L;
        /**
         * Both fields are transient, so they are null after real serialization until setDialog or
         * onCommandComplete sets them. The weak reference does not keep a destroyed dialog alive.
         */
        private transient WeakReference<? extends BaseCommandCompleteDialog> dialogRef;
        private boolean completed;
        private transient Command command;

        public OnCompleteDialog(BaseCommandCompleteDialog dialog) {
            dialogRef = new WeakReference<BaseCommandCompleteDialog>(dialog);
        }

        @Override
        public void onCommandComplete(Command command) {
            // The state is recorded before the dialog check so that a later onAttachDialog can
            // replay it.
            completed = true;
            this.command = command;
            BaseCommandCompleteDialog baseCommandCompleteDialog = dialogRef.get();
            if (baseCommandCompleteDialog != null) {
                dismissDialog(baseCommandCompleteDialog);
                // Clearing the reference stops a repeated delivery from dismissing or dispatching
                // twice.
                dialogRef.clear();
            }

        }

        private void dismissDialog(BaseCommandCompleteDialog dialog) {
            // dismissAllowingStateLoss still works after the host has saved its state. The result
            // code is always RESULT_OK, whatever the command's outcome.
            dialog.dismissAllowingStateLoss();
            dispatchResult(dialog, Activity.RESULT_OK);
        }

        /**
         * This method will be called by dismiss method, override it if u need some result from dialog
         */
        protected void dispatchResult(BaseCommandCompleteDialog dialog, int resultCode) {
            sendResult(dialog, resultCode, null);
        }

        protected void sendResult(BaseCommandCompleteDialog dialog, int resultCode, Intent data) {
            // With no target fragment the result is dropped.
            if (dialog.getTargetFragment() != null) {
                dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), resultCode, data);
            }
        }

        void onAttachDialog(BaseCommandCompleteDialog dialog) {
            setDialog(dialog);
            if (dialog != null) {
                // With completed already true, the stored command is delivered to the new dialog
                // at once.
                if (completed) {
                    onCommandComplete(command);
                }
            }
        }

        void clearDialogRef() {
            dialogRef.clear();
        }

        public void setDialog(BaseCommandCompleteDialog dialog) {
            this.dialogRef = new WeakReference<BaseCommandCompleteDialog>(dialog);
        }

        public Command getCommand() {
            return command;
        }

        public void setCommand(Command command) {
            this.command = command;
        }
    }
}
