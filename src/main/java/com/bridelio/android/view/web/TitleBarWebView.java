/*
 * A WebView that shows a caller-supplied title bar above the page and keeps the page body blank
 * until told to draw it. setEmbeddedTitleBarCompat either calls the hidden setEmbeddedTitleBar
 * method or, on API 15 or when that method is absent, wraps the view in a container added as a
 * child. Drawing, measuring and scroll-range code then account for that bar's height.
 * onInterceptTouchEvent takes over vertical drags once movement exceeds the touch slop, sharing
 * the last touch y with onTouchEvent. On API 16 and later vertical scrollTo is pinned to 0 and
 * onDraw leaves the page to the superclass.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClassic;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class TitleBarWebView extends WebView implements WebViewClassic.TitleBarDelegate, TitleBarWebViewInterface {
    private static final String TAG = "TitleBarWebView";

    /**
     * Child added by the workaround path, holding the container rather than the caller's view;
     * null when the hidden-method path was used or no bar is set.
     */
    View      mTitleBar;
    boolean   mTouchInTitleBar;
    boolean   mTouchInBottomBar;
    boolean mTouchMove;
    float mPressedY;
    int mTitleBarOffs;

    /**
     * Hidden WebView.getVisibleTitleHeight, looked up once in init; null when the platform lacks
     * it.
     */
    private Method mNativeGetVisibleTitleHeightMethod;

    /**
     * False until setNeedDrawBody(true); while false, onDraw paints white and the vertical scroll
     * range leaves out page content.
     */
    private boolean mNeedDrawBody;

    /**
     * The caller's title bar view, stored on both paths; its height is the title height used in
     * drawing and in the scroll range.
     */
    private View mTitleBarView;
    private final Rect mClipBounds = new Rect();
    private final Matrix mMatrix = new Matrix();

    /**
     * Last touch y, written by both onInterceptTouchEvent and onTouchEvent; the intercept drag
     * check measures from it.
     */
    private float mLastMotionY;
    /**
     * True only while super.onTouchEvent runs, so computeVerticalScrollRange leaves the title bar
     * out during touch handling.
     */
    private boolean mFromTouch;

    private int mTouchSlop;
    private boolean mIsBeingDragged = false;
    private static final int INVALID_POINTER = -1;
    /**
     * Pointer whose movement is tracked for drag detection; INVALID_POINTER between gestures.
     */
    private int mActivePointerId = INVALID_POINTER;
    public static String getActionStr(MotionEvent event) {
        String eventType = "";
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                eventType = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                eventType = "ACTION_UP  ";
                break;
            case MotionEvent.ACTION_MOVE:
                eventType = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_CANCEL:
                eventType = "ACTION_CANCEL";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        return eventType;
    }

    public TitleBarWebView(Context context, AttributeSet attributeset, int i) {
        // The view holds the caller's context, so getContext() here returns it and not the
        // application context.
        super(context, attributeset, i);
        init();
    }

    public TitleBarWebView(Context context) {
        this(context, null);
    }

    public TitleBarWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Tests the first child's bounds, shifting top and bottom by scrollY but leaving left and
     * right unshifted. For example, with top 0, bottom 100 and scrollY 40, y from -40 to 59
     * counts. False when there are no children.
     */
    private boolean inChild(int x, int y) {
        if (getChildCount() > 0) {
            final int scrollY = getScrollY();
            final View child = getChildAt(0);
            return !(y < child.getTop() - scrollY
                    || y >= child.getBottom() - scrollY
                    || x < child.getLeft()
                    || x >= child.getRight());
        }
        return false;
    }

    protected boolean drawChild(Canvas canvas, View view, long l) {
        canvas.save();
        // With scrollX 300 and the bar's left at 0, the offset is 300, moving its left edge to
        // 300; save and restore leave the canvas state unchanged for later children.
        if(view == mTitleBar)
        {
            // keep the title bar horizontally fixed while the page scrolls
            mTitleBar.offsetLeftAndRight(getScrollX() - mTitleBar.getLeft());
        }
        boolean ret = super.drawChild(canvas, view, l);
        canvas.restore();
        return ret;
    }

    /**
     * The formula takes the title height minus any positive scroll, floored at 0: a title of 120
     * with scrollY 50 gives 70, scrollY 200 gives 0, and an overscroll of -30 counts as 0 and
     * gives 120. The formula is used when the workaround bar exists or the hidden method is
     * missing. Otherwise the hidden method is called, and any exception, including an access
     * failure, falls back to the same formula.
     */
    protected int getVisibleTitleHeightCompat() {
        if(mTitleBar != null || mNativeGetVisibleTitleHeightMethod == null)
            return Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0);
        try {
            Object res = mNativeGetVisibleTitleHeightMethod.invoke(this);
            return (Integer)res;
        }
        catch (Exception ignored) {}
        return Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0);
    }

    protected void onDrawVerticalScrollBar(Canvas canvas, Drawable drawable, int i, int j, int k, int l) {
        // Above the top (negative scrollY) the thumb's top moves down by the overscroll amount,
        // e.g. scrollY -20 turns j 100 into 120; the drawable is then drawn directly.
        int i1 = getScrollY();
        if(i1 < 0)
            j -= i1;
        drawable.setBounds(i, j, k, l);
        drawable.draw(canvas);
    }

    protected void onDraw(Canvas canvas) {
        if(!isNeedDrawBody()) {
            canvas.drawColor(0xffffffff);
        } else if(Build.VERSION.SDK_INT >= 16) {
            super.onDraw(canvas);
        } else {
            // With the workaround bar, the clip starts below the visible part of the title bar and
            // the page is translated down by the title height, so page and bar do not overlap;
            // e.g. scrollY 0 and a 120 pixel bar clip from 120 and shift content by 120.
            canvas.save();
            if(mTitleBar != null) {
                mClipBounds.top = getScrollY() + getVisibleTitleHeightCompat();
                mClipBounds.left = getScrollX();
                mClipBounds.right = mClipBounds.left + getWidth();
                mClipBounds.bottom = mClipBounds.top + getHeight();
                canvas.clipRect(mClipBounds);
                mMatrix.set(canvas.getMatrix());
                int offset = getTitleBarOffs();
                if(offset < 0)
                    offset = 0;
                mMatrix.postTranslate(0.0F, offset);
                canvas.setMatrix(mMatrix);
            }
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * Zero until a title bar view is set; logs each call.
     */
    public int getTitleHeight() {
        int ret = 0;
        Log.d(TAG, "getTitleHeight");
        if(mTitleBarView != null)
            ret += mTitleBarView.getHeight();
        Log.d(TAG, "getTitleHeight return " + ret);
        return ret;
    }

    /**
     * getDeclaredMethod finds the hidden method only if WebView itself declares it; a miss is
     * logged and leaves the handle null.
     */
    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        try {
            mNativeGetVisibleTitleHeightMethod = WebView.class.getDeclaredMethod("getVisibleTitleHeight");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Could not retrieve native hidden getVisibleTitleHeight method");
        }
    }

    /**
     * Once dragging, MOVE events return true at once without updating state. A MOVE counts as a
     * drag when y is more than the touch slop from mLastMotionY: with a slop of 16 and a down at
     * 200, a move to 210 is ignored and a move to 220 starts the drag. Returning true routes the
     * rest of the gesture to this view's onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            return true;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = mActivePointerId;
                if (activePointerId == INVALID_POINTER) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                final float y = ev.getY(pointerIndex);
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                if (yDiff > mTouchSlop) {
                    if (!mIsBeingDragged) {
                        // The first drag event is fed to onTouchEvent as a DOWN, so this view's
                        // own handling starts a gesture before the moves it gets from now on; the
                        // action is restored because the same event object keeps being dispatched.
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        onTouchEvent(ev);
                        ev.setAction(MotionEvent.ACTION_MOVE);
                    }

                    mIsBeingDragged = true;
                    mLastMotionY = y;
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                final float y = ev.getY();
                mIsBeingDragged = false;
                mLastMotionY = y;
                // Tracks the pointer at index 0 of the DOWN event.
                mActivePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        handled = mIsBeingDragged;
        return handled;
    }

    /**
     * Reads the lifted pointer's index from the action bits. If it was the tracked one, the other
     * of the first two pointers takes over and its y becomes the reference; e.g. index 0 lifting
     * hands over to index 1.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares the raw action, so pointer-indexed actions skip the switch; DOWN and MOVE
        // record y as the reference for drag detection.
        final int action = event.getAction();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                mLastMotionY = y;
                break;
        }
        // The flag brackets the superclass call, so scroll-range queries made during it exclude
        // the title bar height.
        mFromTouch = true;
        boolean ret = super.onTouchEvent(event);
        mFromTouch = false;
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Wraps the caller's title bar so it can be placed as one child at 0,0; its overrides only
     * delegate.
     */
    private class TitleBarContainer extends FrameLayout {

        public TitleBarContainer(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }


        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * The delegate callback is ignored; title bar state is kept by setEmbeddedTitleBarCompat.
     */
    @Override
    public void onSetEmbeddedTitleBar(View view) {

    }

    /**
     * On the reflective path, a missing or failing setEmbeddedTitleBar is only logged and no child
     * is added. Either way the view is stored, so title height and scroll range include it.
     */
    public void setEmbeddedTitleBarCompat(View view) {
        if(needUseWorkAround()) {
            setEmbeddedTitleBarJellyBean(view);
        } else {
            try {
                getClass().getMethod("setEmbeddedTitleBar", new Class[] {
                        View.class
                }).invoke(this, new Object[] {
                        view
                });
            } catch(Exception ignored) {
                Log.d(TAG, "Native setEmbeddedTitleBar not available. Starting workaround");
            }
        }
        mTitleBarView = view;
    }

    // The workaround is used on API 15 or when the hidden setEmbeddedTitleBar method is missing
    private boolean needUseWorkAround() {
        if(Build.VERSION.SDK_INT == 15)
            return true;
        Method localMethod;
        try {
            localMethod = getClass().getMethod("setEmbeddedTitleBar", View.class);
            if(localMethod == null)
                return true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public View getEmbeddedTitleBarCompat() {
        return mTitleBarView;
    }

    private void setEmbeddedTitleBarJellyBean(View view) {
        if(mTitleBar == view)
            return;
        if(mTitleBar != null)
            removeView(mTitleBar);
        if(view != null) {
            // Width MATCH_PARENT (-1), height WRAP_CONTENT (-2), placed at x 0, y 0.
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(-1, -2, 0, 0);
            TitleBarContainer container = new TitleBarContainer(getContext());
            container.addView(view, new FrameLayout.LayoutParams(-1, -2));
            this.addView(container, params);
            // mTitleBar keeps the container, so drawChild's identity check matches the child
            // actually added; null clears the bar after removing the old one.
            view = container;
        }
        mTitleBar = view;
    }

    /**
     * Below API 16 onDraw shifts page content down by this amount; on 16 and later no shift is
     * applied.
     */
    private int getTitleBarOffs() {
        if(Build.VERSION.SDK_INT >= 16)
            return 0;
        else
            return getTitleHeight();
    }

    /**
     * The height spec is replaced by UNSPECIFIED so children, such as the title bar container,
     * measure to their full height regardless of the WebView's height; width passes through.
     */
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                int parentHeightMeasureSpec) {
        super.measureChild(child, parentWidthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * setDisplayZoomControls exists from API 11. On-screen zoom buttons stay on only when the
     * device reports neither multitouch feature.
     */
    @TargetApi(11)
    public void disableDisplayZoomControls() {
        if(Build.VERSION.SDK_INT >= 11)
        {
            PackageManager pm = getContext().getPackageManager();
            boolean hasMultiTouch = pm.hasSystemFeature("android.hardware.touchscreen.multitouch");
            boolean hasSeparateMultiTouch = pm.hasSystemFeature("android.hardware.faketouch.multitouch.distinct");
            boolean hasSomeMultiTouch = hasMultiTouch || hasSeparateMultiTouch;
            getSettings().setDisplayZoomControls(!hasSomeMultiTouch);
        }
    }

    /**
     * On API 16 and later only horizontal scrolling passes: scrollTo(50, 300) becomes scrollTo(50,
     * 0).
     */
    public void scrollTo(int x, int y) {
        if(Build.VERSION.SDK_INT >= 16)
            y = 0;
        super.scrollTo(x, y);
    }

    /**
     * With body drawing off, only the title bar height counts. E.g. a page range of 2000 and a 120
     * pixel bar give 2120 outside touch handling and 2000 during it. Together with the extent
     * (view height) and offset (scrollY), this sets the scrollbar thumb's size and position.
     */
    protected int computeVerticalScrollRange() {
        int ret = 0;
        if(isNeedDrawBody())
            ret = super.computeVerticalScrollRange();
        if(!mFromTouch && mTitleBarView != null)
            ret += mTitleBarView.getHeight();
        return ret;
    }

    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    private boolean isNeedDrawBody() {
        return mNeedDrawBody;
    }

    public void setNeedDrawBody(boolean isNeedDrawBody) {
        mNeedDrawBody = isNeedDrawBody;
    }

    public WebView getWebView() {
        return this;
    }
}
