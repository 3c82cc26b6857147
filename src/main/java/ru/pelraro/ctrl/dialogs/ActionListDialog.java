/*
 * Shows a titled list of ActionItem objects as a dialog and reports the chosen item back to the
 * target fragment through onActivityResult. newInstance stores the title resource and the item
 * array in the arguments. onCreateDialog builds an adapter from that array each time the dialog is
 * created. A click hands the item at the clicked position to deliverResult, which puts it in the
 * result intent under EXTRA_ITEM_CLICK_ACTION, and then the dialog dismisses. Cancelling sends
 * RESULT_CANCELED with no data. Subclasses can add extras in prepareResult or supply a different
 * adapter.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ArrayAdapter;

public class ActionListDialog extends DialogFragment {

    /**
     * deliverResult casts the picked item to Serializable, so an implementation that is not
     * Serializable fails at that cast when it is clicked.
     */
    public static interface ActionItem {

        String getLabel(Context context);

        String getTagValue(Context context);

    }

    protected static final String TITLE_KEY = "title";
    protected static final String ACTIONS_KEY = "actions";
    public final static String EXTRA_ITEM_CLICK_ACTION = "extra_item_click_action";

    /**
     * Assigned in onCreateDialog and read in deliverResult, so a click can only be delivered once
     * the dialog has been created.
     */
    private ArrayAdapter<ActionItem> adapter;

    public ActionListDialog() {
    }

    public static ActionListDialog newInstance(int titleResId, ActionItem... actions) {
        ActionListDialog dlg = new ActionListDialog();
        dlg.setArguments(createArguments(titleResId, actions));
        return dlg;
    }

    /**
     * title is a string resource id; the whole array is stored as one Serializable value under
     * ACTIONS_KEY.
     */
    protected static Bundle createArguments(int title, ActionItem[] actions) {
        Bundle args = new Bundle();
        args.putSerializable(ACTIONS_KEY, actions);
        args.putInt(TITLE_KEY, title);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = createAdapter();
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        // The click position indexes the adapter, which keeps the order of the array given to
        // newInstance, so position 0 is the first action passed in.
        builder.setTitle(getArguments().getInt(TITLE_KEY)).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                ActionListDialog.this.onItemClicked(position);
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

    protected void prepareResult(Intent intent) {
    }

    protected void deliverResult(int position) {
        // Nothing is sent when no target fragment is set, or when the fragment is embedded rather
        // than shown as a dialog; onItemClicked still dismisses afterwards.
        if (getTargetFragment() != null && getShowsDialog()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ITEM_CLICK_ACTION, (Serializable) adapter.getItem(position));
            // Runs after the item extra is added, so an override can add more extras or replace
            // that one before the target receives the intent.
            prepareResult(intent);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    protected ArrayAdapter<ActionItem> createAdapter() {
        Serializable arrayObj = getArguments().getSerializable(ACTIONS_KEY);
        // An array whose runtime type is ActionItem[] or a subtype array passes this check; any
        // other Object[] throws with its length and the first element's class name.
        if (arrayObj instanceof ActionItem[]) {
            return new ActionAdapter(getActivity(), getItemLayoutResId(), (ActionItem[]) arrayObj);
        } else if (arrayObj instanceof Object[]) {
            Object[] objArray = (Object[]) arrayObj;
            throw new RuntimeException("actions are Object[], size = " + objArray.length + (objArray.length > 0 ? objArray[0].getClass().getSimpleName() : ""));
        } else {
            throw new RuntimeException("actions type are " + arrayObj.getClass().getSimpleName());
        }
    }

    protected static int getItemLayoutResId() {
        return R.layout.select_dialog_item_holo;
    }

    /**
     * Fills android.R.id.text1 with each item's label and tags the row with the item's tag value
     * when that value is non-null; rows passed in as convertView are reused rather than inflated
     * again.
     */
    private static class ActionAdapter extends ArrayAdapter<ActionItem> {

        private final Context ctx;

        public ActionAdapter(Context context, int resource, ActionItem[] objects) {
            super(context, resource, objects);
            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                LayoutInflater infl = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the root's layout parameters are not applied until
                // the list attaches the row.
                result = infl.inflate(R.layout.select_dialog_item_holo, null);
            }
            ActionItem item = getItem(position);
            if (item != null) {
               TextView text1 = (TextView)result.findViewById(android.R.id.text1);
               if (text1 != null) {
                    text1.setText(item.getLabel(ctx));
               }
            }
            if (item.getTagValue(ctx) != null) {
                result.setTag(item.getTagValue(ctx));
            }
            return result;
        }
    }
}
