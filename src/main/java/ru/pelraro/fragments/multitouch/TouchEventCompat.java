/*
 * Wraps MotionEvent action decoding and pointer queries behind static methods. getActionMasked and
 * getActionIndex decode the packed action int with bit masks. The pointer lookups go to an
 * implementation chosen once, in the static initializer, from the SDK level.
 */
package ru.pelraro.fragments.multitouch;

import android.os.Build;
import android.view.MotionEvent;

public class TouchEventCompat {

    /**
     * The low byte of the action holds the action code. The next byte, under
     * ACTION_POINTER_INDEX_MASK, holds the pointer index.
     */
    public final static int ACTION_MASK = 255;
    public final static int ACTION_POINTER_DOWN = 5;
    public final static int ACTION_POINTER_UP = 6;
    public static final int ACTION_HOVER_MOVE = 7;
    public static final int ACTION_SCROLL = 8;
    public static final int ACTION_POINTER_INDEX_MASK = 65280;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;

    static TouchImpl impl;

    public static int getActionMasked(MotionEvent event) {
        return event.getAction() & ACTION_MASK;
    }

    public static int getActionIndex(MotionEvent event) {
        // For example, an action of 0x0105 gives (0x0105 & 0xFF00) >> 8 = 1, and getActionMasked
        // gives 5, which is ACTION_POINTER_DOWN for pointer index 1.
        return (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }

    public static int findPointerIndex(MotionEvent event, int id) {
        return impl.findPointerIndex(event, id);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return impl.getPointerId(event, pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return impl.getX(event, pointerIndex);
    }

    /**
     * The parameter is passed through as a pointer index, like getX's.
     */
    public static float getY(MotionEvent event, int pointerId) {
        return impl.getY(event, pointerId);
    }

    interface TouchImpl {
        public int findPointerIndex(MotionEvent event, int pointerId);

        public int getPointerId(MotionEvent event, int pointerIndex);

        public float getX(MotionEvent event, int pointerIndex);

        public float getY(MotionEvent event, int pointerIndex);
    }

    static {
        // From API level 5 the per-pointer MotionEvent methods are used. Below that, events are
        // treated as having a single pointer.
        if (Build.VERSION.SDK_INT >= 5) {
            impl = new MultiTouchImpl();
        } else {
            impl = new SingleTouchImpl();
        }
    }

    static class MultiTouchImpl implements TouchImpl {

        @Override
        public int findPointerIndex(MotionEvent event, int pointerId) {
            return PointerHelper.findPointerIndex(event, pointerId);
        }

        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return PointerHelper.getPointerId(event, pointerIndex);
        }

        @Override
        public float getX(MotionEvent event, int pointerIndex) {
            return PointerHelper.getX(event, pointerIndex);
        }

        @Override
        public float getY(MotionEvent event, int pointerIndex) {
            return PointerHelper.getY(event, pointerIndex);
        }
    }

    /**
     * Treats pointer 0 as the only pointer. Any other id or index gives -1, which is also how
     * MotionEvent.findPointerIndex reports an id it cannot find.
     */
    static class SingleTouchImpl implements TouchImpl {

        @Override
        public int findPointerIndex(MotionEvent event, int pointerId) {
            return pointerId == 0 ? 0 : -1;
        }

        @Override
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return pointerIndex == 0 ? 0 : -1;
        }

        @Override
        public float getX(MotionEvent event, int pointerIndex) {
            // The index is ignored, and the coordinates of the event's single pointer are
            // returned.
            return event.getX();
        }

        @Override
        public float getY(MotionEvent event, int pointerIndex) {
            return event.getY();
        }
    }
}
