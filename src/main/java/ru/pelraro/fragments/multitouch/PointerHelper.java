/*
 * Forwards pointer-indexed queries straight to MotionEvent. MultiTouchImpl in TouchEventCompat
 * reaches these per-pointer methods only through this class.
 */
package ru.pelraro.fragments.multitouch;

import android.view.MotionEvent;

class PointerHelper {
    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return event.findPointerIndex(pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
