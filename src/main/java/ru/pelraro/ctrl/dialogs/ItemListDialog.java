/*
 * Lets the user pick one string from a titled list and reports the chosen position to the target
 * fragment. The title resource and the string array go into the arguments, and each string is
 * shown with the select item layout. A click sends the position under EXTRA_ITEM_CLICK_POSITION
 * with RESULT_OK and then dismisses; cancelling sends RESULT_CANCELED with null data.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ArrayAdapter;

public class ItemListDialog extends DialogFragment {

    private static final String TITLE_KEY = "title";
    protected static final String ACTIONS_KEY = "actions";
    /**
     * Holds an int, the index into the string array rather than the string itself.
     */
    public final static String EXTRA_ITEM_CLICK_POSITION = "extra_item_click_position";

    public ItemListDialog() {
    }

    public static ItemListDialog newInstance(int titleResId, String[] actions) {
        ItemListDialog dlg = new ItemListDialog();
        dlg.setArguments(createArguments(titleResId, actions));
        return dlg;
    }

    protected static Bundle createArguments(int title, String[] actions) {
        Bundle args = new Bundle();
        args.putStringArray(ACTIONS_KEY, actions);
        args.putInt(TITLE_KEY, title);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        // The positions match indexes in the string array; choosing the third string gives
        // position 2.
        builder.setTitle(getArguments().getInt(TITLE_KEY)).setAdapter(createAdapter(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                ItemListDialog.this.onItemClicked(position);
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    private void onItemClicked(int position) {
        deliverResult(position);
        dismiss();
    }

    protected void deliverResult(int position) {
        // A result is sent only when a target is set and the fragment is showing as a dialog; the
        // dismiss still follows in either case.
        if (getTargetFragment() != null && getShowsDialog()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ITEM_CLICK_POSITION, position);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    protected ListAdapter createAdapter() {
        // The adapter is built fresh from the arguments each time the dialog is created.
        return new ArrayAdapter<String>(getActivity(), getItemLayoutResId(), getArguments().getStringArray(ACTIONS_KEY));
    }

    protected static int getItemLayoutResId() {
        return R.layout.select_dialog_item_holo;
    }

}
