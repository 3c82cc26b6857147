/*
 * List dialog that forwards the picked position to its host activity. The activity must implement
 * OnItemPickedListener, and the listener is held only between onAttach and onDetach.
 */
package ru.pelraro.ctrl.dialogs;

import org.holoeverywhere.app.Activity;

public class ItemPickerDialog extends ItemListDialog {

    public static interface OnItemPickedListener {
        void onItemPicked(int position);
    }

    private OnItemPickedListener listener;

    public static ItemListDialog newInstance2(int title, String[] items) {
        ItemListDialog dialog = new ItemPickerDialog();
        dialog.setArguments(createArguments(title, items));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // OnItemPickedListener.
        listener = (OnItemPickedListener) activity;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the dialog holds no reference to an activity it has left.
        listener = null;
        super.onDetach();
    }

    @Override
    protected void deliverResult(int position) {
        listener.onItemPicked(position);
    }
}
