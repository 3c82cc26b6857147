/*
 * Frame layout forced to be square, with its side equal to the width FrameLayout measures for the
 * given specs.
 */
package ru.pelraro.components.phonegallerrybrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);//call super, Get the measured width and height
        int width = getMeasuredWidth();
        int height = getMeasuredWidth(); //width = height
        setMeasuredDimension(width, height); //Set a square layout (width = height)
        // With EXACTLY specs the children are measured again against the square, e.g. width 240
        // gives both specs 240 EXACTLY, so match_parent children fill 240 by 240; this pass also
        // sets the final size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY), //Run the super method
                MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
        // Logs at verbose level on every measure pass.
        Log.v("SquareFrameLayout", "onMeasure width=" + width + " height=" + height);

    }

}
