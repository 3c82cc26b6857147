/*
 * Text field for a mailbox name that rejects any typed or pasted input containing Cyrillic letters
 * and shows an alert dialog instead.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.util.Dialogs;

/**
 * Поле для имени ящика, не допускающее русских букв
 * 
 *
 */
public class EmailEdit extends MailAppEditor
{

	public EmailEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupInputFilters(context);
	}

	void setupInputFilters(Context context)
	{
		InputFilter[] inputFilters = new InputFilter[] {
				new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// Returning null keeps the inserted text unchanged; returning "" drops the
						// whole insertion, not just the Cyrillic characters.
						CharSequence result = null;
						for(int i = start; i < end; ++i)
						{
							Character c = source.charAt(i);
							// Basic Cyrillic capital and small letter ranges; any other character
							// passes.
							if((c >= '\u0430' && c <= '\u044f') || (c >= '\u0410' && c <= '\u042f'))
							{
								Dialogs.showCancellableMessageDialog(
										getContext(), getContext().getResources().
										getString(R.string.mapp_russian_letters_alert),
										getContext().getResources().getString(R.string.mapp_user_name_reg),
										false, null);
								result = "";
								// The scan stops at the first match, so each rejected insertion
								// shows one dialog.
								break;
							}
						}
						return result;
					}
				}};
		setFilters(inputFilters);
	}
}
