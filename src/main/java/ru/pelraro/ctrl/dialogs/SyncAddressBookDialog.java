/*
 * Lets the user switch address-book contact merging on or off. The check box starts from the
 * current merge setting. OK writes the choice to the default shared preferences under
 * "addressbook_sync" and starts SystemContactsManagerService with an enable or a disable action.
 * Closing without OK changes nothing. Two static helpers read and write a separate flag that
 * records whether the dialog has been shown; the dialog never sets that flag itself.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.syncadapter.SystemContactsManagerService;
import ru.pelraro.util.Dialogs;

public class SyncAddressBookDialog extends DialogFragment {

    private static final String SYNC_DIALOG_SHOWN_KEY = "sync_ab_dialog_has_been_showed";

    /**
     * Created in onCreateDialog and read by applySyncSetting, which runs only from the OK click.
     */
    private CheckBox syncCheckBox;

    public SyncAddressBookDialog() {
        // Back or an outside touch closes the dialog without saving anything.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity act = getSupportActivity();
        Context context = Dialogs.createAlertThemeContext(act);
        AlertDialog.Builder builder = new AlertDialog.Builder(act, ((ContextThemeWrapperPlus) context).getThemeResource());
        View view = LayoutInflater.inflate(context, R.layout.mail_app_addressbook_sync_dialog, null);
        syncCheckBox = (CheckBox) view.findViewById(R.id.enable_sync_addressbook);
        // The initial state comes from isMergeLocalContactsEnabled, not from the stored
        // "addressbook_sync" value.
        syncCheckBox.setChecked(BaseSettingsActivity.isMergeLocalContactsEnabled(getActivity()));
        builder
            .setView(view)
            .setTitle(getDialogTitle())
            .setMessage(getDialogMessage())
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    applySyncSetting();
                    dismiss();
                }
            });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    private CharSequence getDialogTitle() {
        return getString(R.string.dialog_addressook_sync_title);
    }

    private CharSequence getDialogMessage() {
        return getString(R.string.dialog_addressook_sync_text);
    }

    protected void applySyncSetting() {
        final boolean syncValue = syncCheckBox.isChecked();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("addressbook_sync", syncValue);
        // commit writes synchronously, so the preference is stored before the service is started.
        editor.commit();
        // A ticked box sends "enable_merge_local_contacts"; a cleared box sends
        // "disable_merge_local_contacts".
        final String action = syncValue ? "enable_merge_local_contacts"
                : "disable_merge_local_contacts";
        getSupportActivity().startService(new Intent(getActivity(), SystemContactsManagerService.class).setAction(action));
    }

    public static boolean wasDialogShown(Context context) {
        // Returns false when the flag has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SYNC_DIALOG_SHOWN_KEY, false);
    }

    public static void setDialogShown(Context context, boolean shown) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SYNC_DIALOG_SHOWN_KEY, shown);
        editor.commit();
    }
}
