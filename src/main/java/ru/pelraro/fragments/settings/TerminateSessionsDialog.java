/*
 * Confirmation dialog for ending an account's sessions. newInstance stores the login in the
 * arguments, and confirming passes it back to the target fragment's onActivityResult with
 * RESULT_OK; without a target fragment confirming does nothing.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseSwitchableDialog;

class TerminateSessionsDialog extends BaseSwitchableDialog {

    /**
     * Used both as the arguments key and as the result extra that SecuritySettingsFragment reads.
     */
    protected static final String profileExtraKey = "EXTRA_PROFILE";

    public static TerminateSessionsDialog newInstance(String profileName) {
        TerminateSessionsDialog fragment = new TerminateSessionsDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.terminate_sessions);
        // Title and message both use the terminate_sessions string.
        args.putInt("message", R.string.terminate_sessions);
        args.putString(profileExtraKey, profileName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isShowAgainAllowed() {
        return false;
    }

    @Override
    protected void onConfirmed() {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra(profileExtraKey, getArguments().getString(profileExtraKey));
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

}
