/*
 * Base for confirmation dialogs that may be skipped. onCreate asks shouldShowDialog, and when it
 * returns false the confirm path runs at once and the fragment removes itself without showing
 * anything. When shown, the dialog has a title and message taken from the arguments, plus a
 * show-again check box. OK runs onConfirmed and then dismisses; Cancel runs onDeclined.
 * onConfirmed notifies listeners, tracks an optional event, calls the performAction hook and
 * finally stores the check box choice under the prefKey argument.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ContextThemeWrapperPlus;
import org.holoeverywhere.app.Dialog;

import ru.pelraro.util.Dialogs;
import ru.pelraro.util.FlurryEvent;

public abstract class BaseSwitchableDialog extends BaseMailDialog {

    /**
     * Set only in onCreateDialog, so isShowAgainChecked works only after the dialog view exists.
     */
    private CheckBox showAgainCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean dialogEnabled = shouldShowDialog();
        // Decided in onCreate, before the fragment creates any dialog window, so a skipped dialog
        // never appears on screen.
        setShowsDialog(dialogEnabled);
        if (!dialogEnabled) {
            onConfirmed();
            // With nothing to show, the fragment is removed immediately after the action has run.
            dismissAllowingStateLoss();
        }
    }

    boolean shouldShowDialog()
    {
        return true;
    }

    public boolean isShowAgainAllowed() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity act = getSupportActivity();
        // This themed context both inflates the content and supplies the theme resource for the
        // builder; the cast requires createAlertThemeContext to return a ContextThemeWrapperPlus.
        Context context = Dialogs.createAlertThemeContext(act);

        AlertDialog.Builder builder = new AlertDialog.Builder(act, ((ContextThemeWrapperPlus) context).getThemeResource());

        View view = LayoutInflater.inflate(context, R.layout.mail_app_switchable_dialog, null);

        showAgainCheckBox = (CheckBox) view.findViewById(R.id.show_dialog_again);

        if (!isShowAgainAllowed()) {
            // The box is hidden but still exists, so isShowAgainChecked can still be called.
            showAgainCheckBox.setVisibility(View.GONE);
        }

        builder.setView(view)
            .setTitle(getTitleResId())
            .setMessage(getMessageText())
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onConfirmed();
                    BaseSwitchableDialog.this.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDeclined();
                }
            });
        AlertDialog dialog = builder.create();

        return dialog;
    }

    protected String getMessageText() {
        // The message is stored as a string resource id and resolved here.
        return getString(getArguments().getInt("message"));
    }

    protected int getTitleResId() {
        return getArguments().getInt("title");
    }

    public boolean isShowAgainChecked() {
        return showAgainCheckBox.isChecked();
    }

    protected static Bundle createArguments(String prefKey, long folderId, int title, int message, String... mailIds) {
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putInt("message", message);
        arguments.putStringArray("mailIds", mailIds);
        arguments.putLong("folderId", folderId);
        arguments.putString("prefKey", prefKey);
        return arguments;
    }

    protected void onConfirmed() {
        // Listeners are told first and the preference is saved last, after performAction has run.
        notifyConfirmed();
        runFlurryEvent();
        performAction();
        saveShowAgainPreference();
    }

    private void runFlurryEvent() {
        // Optional entry that createArguments never sets; callers add it to the arguments bundle
        // afterwards.
        FlurryEvent event = (FlurryEvent)getArguments().getSerializable("flurry");
        if (event != null) {
            event.track();
        }
    }

    protected void performAction() {
    }

    protected void saveShowAgainPreference() {
        // Stores the inverse of the box: ticking it writes false under the prefKey argument, and
        // leaving it clear writes true.
        if (getShowsDialog() && isShowAgainAllowed()) {  // only if there was a dialog displayed
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean(getArguments().getString("prefKey"), !isShowAgainChecked());
            editor.commit();
        }
    }

    /**
     * No preference is written here, so a ticked box has no effect when the user presses Cancel.
     */
    protected void onDeclined() {
        notifyDeclined();
        dismiss();
    }
}
