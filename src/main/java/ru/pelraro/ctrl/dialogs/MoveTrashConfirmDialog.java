/*
 * Confirmation dialog for moving messages to the bin. Once confirmed, performAction starts
 * MoveMailProgressDialog for the stored ids, and shouldShowDialog follows the user's move-to-bin
 * confirmation setting.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.FlurryEvent;

public class MoveTrashConfirmDialog extends BaseSwitchableDialog
{
    public static final String MOVE_TRASH_TAG = "MoveTrash";

    public static MoveTrashConfirmDialog newInstance(String... ids)
	{
		MoveTrashConfirmDialog instance = new MoveTrashConfirmDialog();
		instance.setArguments(//
                createArguments("dialog_move_to_bin", 500002L, R.string.mapp_move_to_bin_dialog_title, R.string.mapp_move_to_bin_confirm, ids));
		return instance;
	}

	public static MoveTrashConfirmDialog newInstance(FlurryEvent flurryEvent, String... ids)
	{
		// Reuses the bundle from the plain factory and adds the event under "flurry".
		MoveTrashConfirmDialog instance = newInstance(ids);
		Bundle args = instance.getArguments();
		args.putSerializable("flurry", flurryEvent);
		instance.setArguments(args);
		return instance;
	}

    @Override
    protected void performAction() {
        // The constant 500002L given to createArguments is also the destination folder id here.
        // The ids come from "mailIds".
        DialogFragment progressDialog = MoveMailProgressDialog.newInstance(500002L, getArguments().getStringArray("mailIds"));
        // The result goes to this dialog's target fragment with request code 156, the same code
        // used for marking spam.
        progressDialog.setTargetFragment(getTargetFragment(), 156);
        progressDialog.show(getFragmentManager());
    }

    @Override
    boolean shouldShowDialog() {
        return BaseSettingsActivity.isMoveToBinConfirmationEnabled(getSupportActivity());
    }
}
