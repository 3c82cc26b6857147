/*
 * A radio button that resolves a font name and a text style from its attributes and applies them
 * together through applyFont, which subclasses can override. On state restore it puts back the
 * text it held before restoring, so text set during creation is not replaced by saved text.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.my.mail.R;
import ru.pelraro.util.TypefaceUtil;

public class FontRadioButton extends RadioButton {

    protected String fontName = null;
    protected int textStyle = 0;

    public FontRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FontRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public FontRadioButton(final Context context) {
        this(context, null);
    }

    public void readAttributes(AttributeSet attrs){
        // Used as defStyleAttr, so a font set in the theme's radio button style is found as well
        // as one set in the layout.
        int style = android.R.attr.radioButtonStyle;
        // Like the other font views, index 0 is an ordinal into Fonts, resolved under "fonts/".
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView, style, 0);
        if (styledAttrs != null) {
            int index = styledAttrs.getInt(0, -1);
            if (index != -1) {
                fontName = FontTextView.getFontFileName(index);
            }
            styledAttrs.recycle();
        }

        // A second lookup reads the standard textStyle attribute, which defaults to 0 (normal).
        styledAttrs = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
        if(styledAttrs != null){
            textStyle = styledAttrs.getInt(0, 0);
            styledAttrs.recycle();
        }

        applyFont();
    }

    protected void applyFont(){
        applyFont(fontName, textStyle);
    }

    protected void applyFont(String fontName, int textStyle){
        // Passing the style to setTypeface lets bold or italic apply to the loaded font.
        setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + fontName), textStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Read before super restores, because the superclass may restore its saved text over it.
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        //restore text state
        setText(text);
    }
}
