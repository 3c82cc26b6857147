/*
 * Untitled dialog holding a spinner beside a text view, built in code in the constructor;
 * getMessageView hands out that view for callers to set text on.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.holoeverywhere.app.Dialog;

/**
 * Spinner with a message; the message view exists from construction so callers can fill it
 * before show.
 */
public class CustomProgressDialog extends Dialog {

	private final TextView messageView;

	public CustomProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16dp turned into pixels: at a density of 2.0 this is 32 px, used around the row and
		// between spinner and text.
		final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setPadding(padding, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
	}

	public TextView getMessageView() {
		return messageView;
	}
}
