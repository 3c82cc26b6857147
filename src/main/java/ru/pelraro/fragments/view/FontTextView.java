/*
 * A text view that picks typefaces from two FontTextView attributes: a primary font for text, and
 * an optional secondary font used while the view is empty and only the hint shows. readAttributes
 * turns each ordinal into a file name through getFontFileName, reads textStyle, and applies the
 * primary font. After that, every text change calls applyFontForLength, which switches between the
 * two fonts only when a secondary font exists. The static getFontFileName methods are shared with
 * the other font views in this package.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import org.holoeverywhere.widget.TextView;

import com.my.mail.R;
import ru.pelraro.util.TypefaceUtil;

public class FontTextView extends TextView {

	/**
	 * A file name such as Roboto-Bold.ttf, resolved under fonts/ when applied.
	 */
	protected String primaryFont = null;
	/**
	 * Non-null only when attribute 1 is set; empty text then uses this font.
	 */
	protected String secondaryFont = null;
	protected int textStyle = Typeface.NORMAL;
	public static final String FONTS_DIR = "fonts";

	public static final String EXTENSION = "ttf";

	public FontTextView(final Context context) {
		this(context, null);
	}


	public FontTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public FontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public void readAttributes(AttributeSet attrs){
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
        if (styledAttrs != null) {
            int index = styledAttrs.getInt(0, -1);
            if (index != -1) {
                primaryFont = FontTextView.getFontFileName(index);
            }
            // Attribute 1 is the font for empty text, where the hint shows.
            int index2 = styledAttrs.getInt(1, -1);
            if (index2 != -1) {
                secondaryFont = FontTextView.getFontFileName(index2);
            }

            styledAttrs.recycle();
        }

		int[] textAttr = new int[]{
				android.R.attr.textStyle
		};
		TypedArray textTypedValue = getContext().obtainStyledAttributes(attrs, textAttr);
		if (textTypedValue != null) {
			textStyle = textTypedValue.getInt(0, 0);
			textTypedValue.recycle();
		}
        // Sets the primary font at construction; the choice between the two fonts by emptiness
        // happens only on later text changes.
        applyFont();
	}

    protected void applyFont(){
        applyFont(primaryFont, textStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // text is the whole text, not only the changed range.
        applyFontForLength(text.length());
    }

    /**
     * With no secondary font nothing changes here. Otherwise, going from "a" to "" switches to the
     * secondary font, and typing again restores the primary one.
     */
    private void applyFontForLength(int length) {
        if (secondaryFont != null) {
            if (length == 0) {
                //show hint font
                applyFont(secondaryFont, textStyle);
            } else {
                applyFont(primaryFont, textStyle);
            }
        }
    }

    protected void applyFont(String fontName, int textStyle){
        setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + fontName), textStyle);
    }

	/**
	 * Construct well-formed font file name for the given index in {@link Fonts}.
	 * @param fontIndex index in {@link Fonts}; out-of-range values fall back to the regular font
	 * @return name of the file under {@link FontTextView#FONTS_DIR} directory
	 */
	public static String getFontFileName(final int fontIndex) {
		final StringBuffer fileNameBuf = new StringBuffer();
		String result = null;
		// Ordinals come from the attribute values: 0 gives Roboto-Bold.ttf, while -1, 4 or any
		// other out-of-range value gives the entry at position 1, Roboto-Regular.ttf.
		if (fontIndex >= 0 && fontIndex < Fonts.values().length) {
			result = fileNameBuf.append(Fonts.values()[fontIndex].getFontName())
					.append(".").append(FontTextView.EXTENSION).toString();

		} else {
			fileNameBuf.append(Fonts.values()[1].getFontName())
					.append(".").append(FontTextView.EXTENSION);
			result = fileNameBuf.toString();
		}

		return result;
	}

	/**
	 * Returns null for a null font instead of falling back.
	 */
	public static String getFontFileName(final Fonts myFont) {
		String result = null;
		if (myFont != null) {
			final StringBuffer fileNameBuf = new StringBuffer();
			fileNameBuf.append(myFont.getFontName())
					.append(".").append(FontTextView.EXTENSION);
			result = fileNameBuf.toString();
		}
		return result;
	}
}
