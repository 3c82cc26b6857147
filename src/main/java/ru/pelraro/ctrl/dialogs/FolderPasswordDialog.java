/*
 * Asks for a folder password in an alert with one text field. The content view is inflated with
 * the alert theme context, and the field is kept so subclasses can read it in onPositive. The
 * Cancel button and a cancel from back or an outside touch both end in onCancelled. Both hooks are
 * empty here, so subclasses provide the behaviour. When the field gains focus, the dialog window
 * asks for the soft keyboard to stay visible.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ContextThemeWrapperPlus;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.EditText;

import ru.pelraro.util.Dialogs;

public class FolderPasswordDialog extends BaseDialogFragment implements View.OnFocusChangeListener
{
    /**
     * Set by createContentView through setPasswordField, and null until onCreateDialog has run.
     */
    private EditText mPasswordField;

    public static FolderPasswordDialog newInstance(int titleResId, int messageResId)
    {
        FolderPasswordDialog dlg = new FolderPasswordDialog();
        dlg.setArguments(createArguments(titleResId, messageResId));
        return dlg;
    }
    
    protected static Bundle createArguments(int title, int message)
    {
        Bundle arguments = new Bundle();
        // Both ids are string resources; getTitleText resolves the title id.
        arguments.putInt("title", title);
        arguments.putInt("message", message);
        return arguments;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Activity act = getSupportActivity();
        final Context context = Dialogs.createAlertThemeContext(act);

        // The view is inflated before the builder is used, so the field is set before any button
        // can be clicked.
        View layout = createContentView(LayoutInflater.from(context));

        AlertDialog.Builder builder = new AlertDialog.Builder(act, ((ContextThemeWrapperPlus) context).getThemeResource());
        builder.setTitle(getTitleText()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onPositive();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Routes to the same hook as a back or outside cancel, so an override handles
                // every way of declining in one place.
                onCancelled();
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Forwards to the fragment's onCancel, which is overridden below to call
                // onCancelled only.
                FolderPasswordDialog.this.onCancel(dialogInterface);
            }
        }).setView(layout);
        return builder.create();
    }

    protected View createContentView(LayoutInflater inflater) {
        View layout = inflater.inflate(R.layout.dlg_folder_pass, null, false);
        EditText field = (EditText) layout.findViewById(R.id.text);
        // The dialog itself listens for focus so that it can raise the keyboard.
        field.setOnFocusChangeListener(this);
        setPasswordField(field);
        return layout;
    }
    
    public void setPasswordField(EditText passwordField)
    {
        this.mPasswordField = passwordField;
    }

    public EditText getPasswordField()
    {
        return mPasswordField;
    }

    protected void onCancelled() {
    }

    protected void onPositive() {
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        onCancelled();
    }

    public CharSequence getTitleText()
    {
        return getString(getArguments().getInt("title"));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            // getDialog returns null when the fragment is not showing a dialog, so both the dialog
            // and its window are checked first.
            android.app.Dialog dlg = getDialog();
            if (dlg != null)
            {
                Window win = dlg.getWindow();
                if (win != null)
                {
                    // With ALWAYS_VISIBLE, the keyboard is shown whenever this window takes input
                    // focus.
                    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }
}
