package ru.pelraro.ctrl.dialogs;

import android.support.v4.app.Fragment;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;

/**
 * Base of the app's dialogs: the user's answer goes to the target fragment, if any, as an
 * activity result under the target request code.
 */
public class BaseDialogFragment extends DialogFragment {

    protected void notifyConfirmed() {
        notifyTarget(Activity.RESULT_OK);
    }

    protected void notifyDeclined() {
        notifyTarget(Activity.RESULT_CANCELED);
    }

    private void notifyTarget(int resultCode) {
        Fragment target = getTargetFragment();
        // Without a target fragment the answer is dropped.
        if (target != null) {
            // Data is always null; the target tells confirm from decline by resultCode alone.
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
