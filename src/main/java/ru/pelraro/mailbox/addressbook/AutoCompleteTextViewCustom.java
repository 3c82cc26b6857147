/*
 * Auto-complete field for lists of entries separated by commas or semicolons. When a suggestion is
 * picked, it replaces only the part after the last separator instead of the whole text; semicolons
 * are looked for only when the text has no comma.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewCustom extends AutoCompleteTextView {

	public AutoCompleteTextViewCustom(Context context) {
		super(context);
	}
	
	public AutoCompleteTextViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoCompleteTextViewCustom(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void replaceText(CharSequence text) {

		String txt = getText().toString();
		String res = text.toString();
		
		// Example: the user typed "ann, bo" and picked "bob". The last comma is at index 3 and the
		// prefix "ann" ends in 'n', so the field becomes "ann, bob".
		if (txt != null && txt.length() > 0) {
			int comma = txt.lastIndexOf(',');
			if (comma == -1) {
				comma = txt.lastIndexOf(';');
			}
			if (comma != -1) {
				String t = txt.substring(0, comma);
				t = t.trim();
				// an empty prefix is handled like one that already ends with a separator
				char lastTChar = t.length() > 0 ? t.charAt(t.length() - 1) : ',';
				if(lastTChar == ',' || lastTChar == ';'){
					res = new StringBuffer(txt.substring(0, comma)).append(text).toString();
				} else{
					res = new StringBuffer(txt.substring(0, comma)).append(", ")
							.append(text).toString();
				}
			}
		}
		
		super.replaceText(res);
	}

}
