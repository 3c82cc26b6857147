/*
 * Slide stack view that defaults its style to the platform Theme_Black. Its scroll check looks at
 * whether the given view can scroll horizontally in the direction opposite to dy.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SlideStackView extends ru.pelraro.view.slide.SlideStackView {

    public SlideStackView(Context context, AttributeSet attrs) {
        // Theme_Black is passed as defStyle when no style is given.
        this(context, attrs, android.R.style.Theme_Black);
    }

    public SlideStackView(Context context) {
        this(context, null);
    }

    public SlideStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dy) {
        // Returns false whenever checkV is false, and only v itself is tested. Example: dy = 10
        // asks whether v can scroll horizontally by -10.
        return checkV && ScrollUtils.canViewScrollHorizontally(v, -dy);
    }
}
