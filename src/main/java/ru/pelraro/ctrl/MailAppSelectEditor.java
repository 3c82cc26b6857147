package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Field whose value is picked elsewhere (a dialog opened by its click listener), not typed.
 */
public class MailAppSelectEditor extends MailAppEditor {

	public MailAppSelectEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so a tap opens no keyboard and reaches the click listener.
		setFocusable(false);
		setCursorVisible(false);
	}

	public void setSelectedText(String text) {
		setText(text);
	}
}
