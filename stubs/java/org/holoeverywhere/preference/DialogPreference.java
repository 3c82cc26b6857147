// Stand-in for the HoloEverywhere library: a preference that opens the dialog its subclass makes.
package org.holoeverywhere.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public abstract class DialogPreference extends Preference implements DialogInterface.OnDismissListener {
    private CharSequence dialogTitle;
    private Dialog dialog;

    public DialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CharSequence getDialogTitle() {
        return dialogTitle == null ? getTitle() : dialogTitle;
    }

    public void setDialogTitle(CharSequence dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    // This stand-in never saves the dialog's state, which is what forcing asks for.
    public void setForceNotSaveState(boolean forceNotSaveState) {
    }

    protected abstract Dialog onCreateDialog(Context context);

    @Override
    protected void onClick() {
        if (dialog == null) {
            dialog = onCreateDialog(getContext());
            dialog.setOnDismissListener(this);
            dialog.show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }
}
