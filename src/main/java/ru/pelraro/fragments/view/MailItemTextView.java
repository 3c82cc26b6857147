/*
 * Mail list text view whose height stays fixed across highlight changes. For each new height spec
 * it measures once with applyTypeface(wrapContent) and caches the measured height. It then
 * switches back to applyTypeface(isHighlighted()). Every measure pass ends by forcing the cached
 * height exactly.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.my.mail.R;

public class MailItemTextView extends HighlightedTextView {

    /**
     * Starts at -1 so the first onMeasure call always takes the full measuring path and fills
     * measuredHeight.
     */
    private int lastHeightSpec = -1;
    private int measuredHeight;
    private boolean wrapContent;

    public void setHighlightedState(boolean highlighted) {
        setHighlighted(highlighted);
    }

    @Override
    public void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MailItemTextView);
        if (a != null) {
            // Reads index 0 of the MailItemTextView styleable, and defaults to true when the
            // attribute is absent.
            wrapContent = a.getBoolean(0, true);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A repeated height spec reuses the cached height, so the typeface is not switched and
        // measured again on every pass.
        if (lastHeightSpec != heightMeasureSpec) {
            applyTypeface(wrapContent);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            lastHeightSpec = heightMeasureSpec;
            measuredHeight = getMeasuredHeight();
            applyTypeface(isHighlighted());
        }
        // The final pass uses EXACTLY with the cached height, so the reported height does not
        // depend on the typeface that is currently applied.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    public MailItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailItemTextView(Context context) {
        this(context, null);
    }

    public MailItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
