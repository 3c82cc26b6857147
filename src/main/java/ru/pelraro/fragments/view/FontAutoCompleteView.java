/*
 * An auto-complete text view with the same font handling as FontAutoCompleteTextView: the first
 * FontTextView attribute, if set, picks an entry of Fonts, and that entry's file under fonts/
 * becomes the typeface.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.holoeverywhere.widget.AutoCompleteTextView;

import com.my.mail.R;
import ru.pelraro.util.TypefaceUtil;

public class FontAutoCompleteView extends AutoCompleteTextView {

	public FontAutoCompleteView(final Context context) {
		this(context, null);
	}


	public FontAutoCompleteView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public FontAutoCompleteView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(attrs);
	}

	public void applyCustomFont(AttributeSet attrs) {
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
		if (styledAttrs != null) {
            // Ordinals follow Fonts; an index outside the enum still yields a file name, because
            // getFontFileName falls back to the regular font.
            int index = styledAttrs.getInt(0, -1);
            if (index != -1) {
                setTypeface(TypefaceUtil
                        .getTypeface(getContext(), "fonts/" + FontTextView.getFontFileName(index)));
                styledAttrs.recycle();
            }
        }
	}
}
