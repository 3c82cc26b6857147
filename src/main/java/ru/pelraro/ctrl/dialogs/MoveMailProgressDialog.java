/*
 * Headless command dialog that moves the mail ids in its "mailIds" argument to the folder in its
 * "folderId" argument. It calls the data manager's moveMail through the accessor, and an
 * OnCompleteDialog reports completion.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;

public class MoveMailProgressDialog extends HeadlessCommandDialog
{
	public static final String MOVE_MAIL_TAG = "MoveCompleteDialog";

	static BaseCommandCompleteDialog newInstance(long folderId, String... ids)
	{
		BaseCommandCompleteDialog completeDialog = new MoveMailProgressDialog();
		Bundle args = new Bundle();
		args.putStringArray("mailIds", ids);
		// The folder id is stored as a long next to the ids. startOperation reads both back with
		// these same keys.
		args.putLong("folderId", folderId);
		completeDialog.setArguments(args);
		return completeDialog;
	}

	@Override
	protected void startOperation() {
		moveMails(getArguments().getLong("folderId"), getArguments().getStringArray("mailIds"));
	}

	private void moveMails(final long id, final String... messageId)
	{
		final AccessibilityAction action = new AccessibilityAction()
		{
			@Override
			public void access(final AccessCallBackHolder callbackHolder) throws AccessibilityException
			{
				// A fresh OnCompleteDialog is set as the complete listener each time the action
				// runs, and the same listener is passed to moveMail.
				setCompleteListener(new OnCompleteDialog(MoveMailProgressDialog.this));
				 getDataManager().moveMail(callbackHolder, id, getCompleteListener(), messageId);
			}
		};
		getAccessor().access(action, new AccessCallBack()
		{
			@Override
			public void onAccessed()
			{
				// Once access is granted, the same action is submitted again with this callback.
				getAccessor().access(action, this);
			}

			@Override
			public void onAccessDenied()
			{
			}

			@Override
			public boolean onCancelled()
			{
				// Cancellation dismisses the dialog, allowing state loss, and returns true. Access
				// denied does nothing, so the dialog stays up.
				dismissAllowingStateLoss();
				return true;
			}
		});
	}
}
