/*
 * Shows one text message in an alert titled with the app name, with a single OK button; the text
 * comes from the arguments set in newInstance.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class MessageDialog extends DialogFragment
{
    private final static String MESSAGE_KEY = "message";

    public static MessageDialog newInstance(String message)
    {
        MessageDialog dlg = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog from the base class is not used; only the builder's dialog is returned.
        super.onCreateDialog(savedInstanceState);
        final Activity act = getSupportActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        // With a null listener, OK only closes the dialog.
        return builder.setMessage(getArguments().getString(MESSAGE_KEY))
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
