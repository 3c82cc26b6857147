/*
 * An auto-complete text view that, once constructed, reads a font index from attribute 0 of the
 * FontTextView styleable and sets the matching typeface from the fonts directory.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.holoeverywhere.widget.AutoCompleteTextView;

import com.my.mail.R;
import ru.pelraro.util.TypefaceUtil;

public class FontAutoCompleteTextView extends AutoCompleteTextView {

	public FontAutoCompleteTextView(final Context context) {
		this(context, null);
	}


	public FontAutoCompleteTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public FontAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(attrs);
	}

	public void applyCustomFont(AttributeSet attrs) {
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                R.styleable.FontTextView);
		if (styledAttrs != null) {
            // -1 means the font attribute is absent and leaves the inherited typeface; for
            // example, 0 loads fonts/Roboto-Bold.ttf.
            int index = styledAttrs.getInt(0, -1);
            if (index != -1) {
                // The one-argument setTypeface passes no extra style, unlike
                // FontTextView.applyFont.
                setTypeface(TypefaceUtil
                        .getTypeface(getContext(), "fonts/" + FontTextView.getFontFileName(index)));
                styledAttrs.recycle();
            }
        }
	}
}
