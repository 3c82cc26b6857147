package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.fragments.view.FontEditText;

/**
 * Text field of the registration forms.
 */
public class MailAppEditor extends FontEditText {

	/**
	 * Behaviour comes from FontEditText; the type exists for layouts to name.
	 */
	public MailAppEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
