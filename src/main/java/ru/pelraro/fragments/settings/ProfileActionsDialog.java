/*
 * Action list dialog that also carries the mailbox profile the choice applies to. The profile is
 * stored in the dialog's arguments, so it survives recreation. prepareResult copies it into the
 * result intent that the target fragment receives.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.content.MailboxProfile;

public class ProfileActionsDialog extends ActionListDialog {

	protected static final String PROFILE_EXTRA_KEY = "EXTRA_PROFILE";

	public static ProfileActionsDialog newInstance(int titleId, MailboxProfile mailboxProfile, ActionListDialog.ActionItem... items) {
		final ProfileActionsDialog dialog = new ProfileActionsDialog();
		dialog.setArguments(buildArguments(titleId, mailboxProfile, items));
		return dialog;
	}

	protected static Bundle buildArguments(int titleId, MailboxProfile mailboxProfile, ActionListDialog.ActionItem[] items) {
		Bundle b = new Bundle();
		b.putSerializable("actions", items);
		b.putInt("title", titleId);
		b.putSerializable(PROFILE_EXTRA_KEY, mailboxProfile);
		return b;
	}

	@Override
	protected void prepareResult(Intent intent) {
		// AccountAvatarAndNameFragment reads it back from the result under PROFILE_EXTRA_KEY.
		intent.putExtra(PROFILE_EXTRA_KEY, getArguments().getSerializable(PROFILE_EXTRA_KEY));
	}
}
