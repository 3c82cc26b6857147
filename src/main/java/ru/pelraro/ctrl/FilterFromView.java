/*
 * Recipient view for a sender filter that records each address by its email alone.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;

public class FilterFromView extends CompoundLetterView {
	public FilterFromView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterFromView(Context context) {
		super(context);
	}

	public FilterFromView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addRecipient(String name, String email) {
		// The given name is discarded; the email is passed as both the name and the address.
		super.addRecipient(email, email);
	}
}
