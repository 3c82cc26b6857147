/*
 * Image view whose measured height is half its measured width, whatever height spec the parent
 * gives.
 */
package ru.pelraro.components.phonegallerrybrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Рисует прямоугольник с высотой, равной половине ширины view
 */
public class OneToTwoImageView extends ImageView {
    public OneToTwoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OneToTwoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneToTwoImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the spec size for EXACTLY or AT_MOST and the suggested minimum for UNSPECIFIED;
        // integer division then halves it, e.g. 301 gives 150.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = w/2;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the half-width as height so the base class sees the same 2:1 size that onMeasure
        // set.
        super.onSizeChanged(w, w / 2, oldw, oldh);
    }


}
