/*
 * An edit text that sets its typeface from the FontTextView styleable's font index when one is
 * given, and records the android textStyle attribute. Both constructors that take attributes run
 * readAttributes after the superclass has built the view.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.my.mail.R;
import ru.pelraro.util.TypefaceUtil;

public class FontEditText extends EditText {

	private int fontIndex = -1;
	private int textStyle = 0;

	public FontEditText(final Context context) {
		this(context, null);
	}


	public FontEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public FontEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public void readAttributes(AttributeSet attrs){
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
		if (styledAttrs != null) {
            // -1 is the default when the attribute is absent, and leaves the typeface unchanged.
            int index = styledAttrs.getInt(0, -1);
            if (index != -1) {
                setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.getFontFileName(index)));
                styledAttrs.recycle();
            }
        }

		int[] textAttr = new int[]{
				android.R.attr.textStyle
		};
		// textStyle is read in a separate lookup of the plain android attribute; without it the
		// stored style is 0, normal.
		TypedArray textTypedValue = getContext().obtainStyledAttributes(attrs, textAttr);
		if(textTypedValue != null){
			textStyle = textTypedValue.getInt(0, 0);
			textTypedValue.recycle();
		}
	}
}
