/*
 * A button that applies a font named by the first FontTextView attribute, loaded from the fonts
 * directory.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.holoeverywhere.widget.Button;

import com.my.mail.R;
import ru.pelraro.util.TypefaceUtil;

public class FontButton extends Button {

	public FontButton(final Context context) {
		// This constructor skips applyCustomFont, so buttons created in code keep the theme
		// typeface.
		super(context);
	}

	public FontButton(final Context context, final AttributeSet attrs) {
        // Passing buttonStyle as the default style keeps normal button styling for inflated
        // buttons, which also get the custom font.
        this(context, attrs, android.R.attr.buttonStyle);
	}

	public FontButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(context, attrs);
	}

	public void applyCustomFont(Context context, AttributeSet attrs){
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
		if (styledAttrs != null) {
            int index = styledAttrs.getInt(0, -1);
            if (index != -1) {
                // Index 2, for example, gives fonts/Roboto-Medium.ttf.
                setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.getFontFileName(index)));
                styledAttrs.recycle();
            }
        }
	}
}
