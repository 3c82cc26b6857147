/*
 * Two constructors over CancelableProgressDialog: one takes a cancel listener, the other a title
 * and no listener, so it shows no Cancel button.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Upload progress: bytes sent against the total.
 */
public class FileSendingProgressDialog extends CancelableProgressDialog {

	public FileSendingProgressDialog(Context context, String message, DialogInterface.OnClickListener cancelListener) {
		super(context, message, cancelListener);
	}

	public FileSendingProgressDialog(Context context, String title, String message) {
		super(context, message, null);
		setTitle(title);
	}
}
