/*
 * A WebView that forwards scroll changes to an optional listener and drives pinch zoom by calling
 * Chromium WebView internals through reflection. While the view is built, a field initializer
 * fetches the internal gesture handler by walking private fields. The constructor then looks up
 * the three pinch methods on that handler's class. Either lookup leaves nulls when it fails. The
 * public pinch methods call those handles only when the handler and all three methods were found,
 * and otherwise do nothing.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MailWebView extends WebView {

    /**
     * Handles to hidden pinch methods of the Chromium gesture handler class, filled by
     * initPinchMethods; any of them stays null when its lookup failed.
     */
    private Method pinchBegin;
    private Method pinchBy;
    private Method pinchEnd;

    public interface OnScrollChangeListener{
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangeListener scrollListener;
    /**
     * Runs after the WebView superclass constructor returns and before initPinchMethods, since
     * Java runs field initializers right after the super call; null when any step of the
     * reflective walk fails.
     */
    private Object mGestureHandler = getContentViewGestureHandler();

    public MailWebView(Context context) {
        this(context, null);
    }

    public MailWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only constructor that calls super; the other two reach it through this(...).
     */
    public MailWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initPinchMethods();
    }

    /**
     * Public, while View declares this method protected, so callers outside the view can read the
     * scroll range; the value is the superclass's, unchanged.
     */
    public int computeHorizontalScrollRange() {
        int ret = super.computeHorizontalScrollRange();
        return ret;
    }

    /**
     * Same visibility widening for the vertical range.
     */
    public int computeVerticalScrollRange() {
        int ret = super.computeVerticalScrollRange();
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("MailWebView", "onTouchEvent, action = " + getActionStr(event));
        return super.onTouchEvent(event);
    }

    /**
     * Maps the masked action to a label for logging; pointer down and up and any other action give
     * the empty string, and the up label is padded to the width of the down and move labels.
     */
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

    /**
     * The superclass updates first, then the listener, if one is set, gets the same four values.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null){
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setScrollListener(final OnScrollChangeListener listener){
        this.scrollListener = listener;
    }

    /**
     * Forwards the arguments to the handler's hidden pinchBegin, and Method.invoke unboxes them to
     * the long and int parameters. Does nothing if the handler or any of the three methods is
     * missing. Failures are printed and swallowed, including exceptions thrown inside the handler,
     * which arrive wrapped in InvocationTargetException.
     */
    public void pinchBegin(long timeMillis, int x, int y){
        try {
            if (isPinchMethodsOk() && mGestureHandler != null) {
                pinchBegin.invoke(mGestureHandler, timeMillis, x, y);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same guard and error handling as pinchBegin; delta goes to the float parameter of the hidden
     * pinchBy. No pinch state is kept here, so the order of begin, by and end calls is left to the
     * caller and the handler.
     */
    public void pinchBy(long timeMillis, int x, int y, float delta){
        try {
            if (isPinchMethodsOk() && mGestureHandler != null) {
                pinchBy.invoke(mGestureHandler, timeMillis, x, y, delta);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void pinchEnd(long timeMillis){
        try {
            if (isPinchMethodsOk() && mGestureHandler != null) {
                pinchEnd.invoke(mGestureHandler, timeMillis);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three handles are required, so a partial lookup disables every pinch call.
     */
    public boolean isPinchMethodsOk(){
        return pinchBegin != null && pinchBy != null && pinchEnd != null;
    }

    // Reaches into the Chromium WebView internals to obtain its gesture handler.
    private Object getContentViewGestureHandler(){
        // Walks WebView.mProvider, then WebViewChromium.mAwContents, then
        // AwContents.mContentViewCore, and asks that object for its gesture handler; setAccessible
        // lets each private member be read or called.
        Object gestureHandler = null;

        try {
            Field wp = WebView.class.getDeclaredField("mProvider");
            wp.setAccessible(true);
            Object wv = wp.get(this);

            Class<?> wvcClass = Class.forName("com.android.webview.chromium.WebViewChromium");
            Field awfield = wvcClass.getDeclaredField("mAwContents");
            awfield.setAccessible(true);

            Object aw = awfield.get(wv);

            Class<?> awClass = Class.forName("com.android.org.chromium.android_webview.AwContents");
            Field cvcField = awClass.getDeclaredField("mContentViewCore");
            cvcField.setAccessible(true);

            Object cvc = cvcField.get(aw);
            Class<?> cvcClass = Class.forName("com.android.org.chromium.content.browser.ContentViewCore");
            Method mth = cvcClass.getDeclaredMethod("getContentViewGestureHandler");
            mth.setAccessible(true);
            gestureHandler = mth.invoke(cvc);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Null unless every step succeeded; any of the caught checked failures is printed and
        // control falls through to here.
        return gestureHandler;
    }

    /**
     * Looks the methods up in the order begin, by, end; a failure stops the sequence, so the
     * methods after the failing one stay null.
     */
    private void initPinchMethods(){
        try {
            pinchBegin = getPinchBeginMethod();
            pinchBegin.setAccessible(true);

            pinchBy = getPinchByMethod();
            pinchBy.setAccessible(true);

            pinchEnd = getPinchEndMethod();
            pinchEnd.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each getter resolves the handler class by name and finds the declared method by exact
     * primitive parameter types: long for pinchEnd; long, int, int, float for pinchBy; long, int,
     * int for pinchBegin.
     */
    private Method getPinchEndMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?> cls = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        return cls.getDeclaredMethod("pinchEnd", long.class);
    }

    private Method getPinchByMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?>[] params = new Class[4];
        params[0] = Long.TYPE;
        params[1] = Integer.TYPE;
        params[2] = Integer.TYPE;
        params[3] = Float.TYPE;
        Class<?> cls = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        return cls.getDeclaredMethod("pinchBy", params);
    }

    private Method getPinchBeginMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?>[] params = new Class[3];
        params[0] = Long.TYPE;
        params[1] = Integer.TYPE;
        params[2] = Integer.TYPE;
        Class<?> cls = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        return cls.getDeclaredMethod("pinchBegin", params);
    }

}
