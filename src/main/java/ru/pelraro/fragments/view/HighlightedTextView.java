/*
 * A text view whose highlighted flag switches both a drawable state and a typeface. Fonts and
 * styles for the normal and highlighted looks come from the HighlightedTextView styleable.
 * refreshDrawableState is overridden to reapply the typeface for the current flag. setHighlighted
 * and setText both call it, so the typeface is also reapplied on each setText.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.my.mail.R;

import org.holoeverywhere.widget.TextView;

import ru.pelraro.util.TypefaceUtil;

public class HighlightedTextView extends TextView {

    private Typeface highlightedTypeface;
    private Typeface typeface;
    private boolean highlighted = false;
    private int highlightedStyle = 0;
    private int normalStyle = 0;

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void readAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.HighlightedTextView);
        TypedArray f = context.obtainStyledAttributes(attr, R.styleable.FontTextView);
        if (f != null) {
            // HighlightedTextView index 1 holds the highlighted font ordinal and index 0 the
            // normal one; each is -1 when absent.
            int index = a.getInt(1, -1);
            highlightedTypeface = loadTypeface(index);
            int index2 = a.getInt(0, -1);
            typeface = loadTypeface(index2);
            f.recycle();
        }
        if (a != null) {
            // Indices 3 and 4 hold the text style passed with the highlighted and normal
            // typefaces; each is 0 when absent.
            highlightedStyle = a.getInt(3, 0);
            normalStyle = a.getInt(4, 0);
            a.recycle();
        }
    }

    protected boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // An unchanged value skips the refresh and the typeface reapplication.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            // Merged into the slot reserved by extraSpace + 1.
            mergeDrawableStates(drawableState, new int[]{
                    R.attr.hightlighted
            });
        }
        return drawableState;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Refreshing here makes the typeface be reapplied after every setText.
        refreshDrawableState();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        // Runs after the superclass refresh, keeping the typeface in step with the highlighted
        // flag.
        applyTypeface(highlighted);
    }

    protected void applyTypeface(boolean highlighted) {
        if (highlighted) {
            setTypeface(highlightedTypeface, highlightedStyle);
        } else {
            setTypeface(typeface, normalStyle);
        }
    }

    private Typeface loadTypeface(int index) {
        Typeface typeface = null;
        // -1 means no font was set and yields null, which setTypeface then receives as is.
        if (index != -1) {
            typeface = TypefaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.getFontFileName(index));
        }
        return typeface;
    }
}
