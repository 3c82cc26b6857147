/*
 * ScrollView with two kinds of guarded touch handling. An IllegalArgumentException thrown by the
 * standard touch handling is logged and the event is reported as unhandled. Touch events are
 * dropped when they come from a non-primary pointer or land outside every child's hit rect.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewFix extends ScrollView {

    public ScrollViewFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewFix(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean touched = false;
        try {
            // If the superclass throws IllegalArgumentException, the message is logged and false
            // is returned.
            touched = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.e("View", "onTouchEvent:" + e.getMessage());
        }
        return touched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The bits above ACTION_POINTER_ID_SHIFT hold the pointer index, so any non-zero value
        // means a secondary pointer. Example: a second finger going down gives 0x105, and 0x105 >>
        // 8 = 1, so the event is dropped.
        if ((ev.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) > 0) {
            return false;
        }
        int y = (int) ev.getY();
        int x = (int) ev.getX();
        // The event's position is tested against each child's hit rect; an event that lands on no
        // child is not dispatched at all.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            Rect r = new Rect();
            view.getHitRect(r);
            if (r.contains(x, y)) {
                return super.dispatchTouchEvent(ev);
            }
        }
        return false;
    }
}
