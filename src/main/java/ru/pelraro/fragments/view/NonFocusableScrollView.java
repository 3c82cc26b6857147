/*
 * Tolerant scroll view that ignores child focus requests, so a child gaining focus does not make
 * the ScrollView scroll it into view.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NonFocusableScrollView extends TolerantScrollView {

    public NonFocusableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NonFocusableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusableScrollView(Context context) {
        super(context);
    }

    /**
     * The body is empty and super is not called, so the usual scroll-to-focused step does not run
     * and no parent is told about the focus change.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
    }
}
