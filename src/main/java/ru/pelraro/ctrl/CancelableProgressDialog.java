package ru.pelraro.ctrl;

import android.content.Context;
import android.content.DialogInterface;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.HoloProgressDialog;

/**
 * Horizontal progress with a message and, when a listener is given, a Cancel button.
 */
public class CancelableProgressDialog extends HoloProgressDialog {

	public CancelableProgressDialog(Context context, String message, DialogInterface.OnClickListener cancelListener) {
		super(context);
		// Horizontal, so progress shows as a filled bar.
		setProgressStyle(STYLE_HORIZONTAL);
		setMessage(message);
		// Without a listener no button is added and the dialog has no Cancel button.
		if (cancelListener != null) {
			setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), cancelListener);
		}
	}
}
