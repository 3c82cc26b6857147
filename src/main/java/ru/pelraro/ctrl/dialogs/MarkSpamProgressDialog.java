/*
 * Headless command dialog that marks the mail ids in its "mailIds" argument as spam through the
 * data manager, once the accessor lets the action run.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;

public class MarkSpamProgressDialog extends HeadlessCommandDialog {
	static  BaseCommandCompleteDialog newInstance(String... ids) {
		BaseCommandCompleteDialog completeDialog = new MarkSpamProgressDialog();
		Bundle args = new Bundle();
		args.putStringArray("mailIds", ids);
		completeDialog.setArguments(args);
		return completeDialog;
	}

	@Override
	protected void startOperation() {
		markAsSpam(getArguments().getStringArray("mailIds"));
	}

	private void markAsSpam(final String... messageId) {
		// Each run of the action installs a fresh OnCompleteDialog as the complete listener before
		// calling markAsSpam, and the data manager is handed that listener.
		AccessibilityAction action = new AccessibilityAction() {
			@Override
			public void access(final AccessCallBackHolder callBackHolder) throws AccessibilityException {
				setCompleteListener(new OnCompleteDialog(MarkSpamProgressDialog.this));
				 getDataManager().markAsSpam(callBackHolder, getCompleteListener(), messageId);
			}
		};
		getAccessor().access(action, new AccessCallBack() {
			@Override
			public void onAccessed() {
				// When the accessor reports access granted, the same action is submitted again
				// with this same callback.
				getAccessor().access(action, this);
			}

			@Override
			public void onAccessDenied() {
			}

			@Override
			public boolean onCancelled() {
				// On cancellation the dialog dismisses itself, allowing state loss, and returns
				// true. A denied access leaves the dialog open.
				dismissAllowingStateLoss();
				return true;
			}
		});
	}
}
