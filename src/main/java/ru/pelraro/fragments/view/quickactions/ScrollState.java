/*
 * Holds one list position's scroll values (offset, last scroller X, down coordinates, last
 * animation message) together with the scroller, gesture detector, listener and handler that
 * animate it, so QuickActionView can switch them all at once when a row is reused. The view writes
 * the values as it moves and reads them back in restoreState. Equality and hashing cover only the
 * numeric values.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.GestureDetector;

import ru.pelraro.view.slide.SlideScroller;

class ScrollState {

    private int distance;
    private float curX;
    private float lastX;
    private float curY;
    /**
     * Starts as NONE, so restoring a state that never animated schedules nothing.
     */
    private int scrollerMsg = QuickActionView.NONE;
    private SlideScroller scroller;
    private QuickActionView.GestureListener tapListener;
    private GestureDetector gestureDetector;
    private QuickActionView.MessageHandler handler;

    private QuickActionView view;

    /**
     * Shares the view's own objects, so it must be built after the view has created them.
     */
    public ScrollState(QuickActionView view){
        this.view = view;
        scroller = view.getScroller();
        gestureDetector = view.getGestureDetector();
        tapListener = view.getGestureListener();
        handler = view.getMessageHandler();
    }

    /**
     * Creates fresh animation objects; the listener and handler have no view until restoreState
     * binds them.
     */
    public ScrollState(Context context){
        scroller = new SlideScroller(context);
        tapListener = new QuickActionView.GestureListener();
        gestureDetector = new GestureDetector(context, tapListener);
        handler = new QuickActionView.MessageHandler();
    }

    public void setView(QuickActionView view) {
        this.view = view;
    }

    public void reset(){

    }

    /**
     * Built from the same five fields equals compares, so equal states hash alike.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(curX);
		result = prime * result + Float.floatToIntBits(curY);
		result = prime * result + distance;
		result = prime * result + Float.floatToIntBits(lastX);
		result = prime * result + getScrollerMsg();
		return result;
	}

	/**
	 * Scroller, detector, listener, handler and view are ignored; floatToIntBits treats NaN as
	 * equal to itself and 0.0 as different from -0.0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScrollState other = (ScrollState) obj;
		if (Float.floatToIntBits(curX) != Float.floatToIntBits(other.curX))
			return false;
		if (Float.floatToIntBits(curY) != Float.floatToIntBits(other.curY))
			return false;
		if (distance != other.distance)
			return false;
		if (Float.floatToIntBits(lastX) != Float.floatToIntBits(other.lastX))
			return false;
        if (getScrollerMsg() != other.getScrollerMsg())
			return false;
		return true;
	}

    @Override
    public String toString() {
        return "State [mDistance=" + distance + ", mLastX=" + lastX
                + ", mScrollerMsg=" + scrollerMsg + ", mCurX="
                + curX + ", mCurY=" + curY + "]";
    }

    int getDistance() {
		return distance;
	}

    void setDistance(int distance) {
		this.distance = distance;
	}

    float getLastX() {
		return lastX;
	}

    int getScrollerMsg() {
		return scrollerMsg;
	}

    float getCurX() {
		return curX;
	}

    float getCurY() {
		return curY;
	}

    SlideScroller getScroller() {
        return scroller;
	}

    GestureDetector getGestureDetector() {
        return gestureDetector;
	}

    QuickActionView.GestureListener getTapListener() {
        return tapListener;
    }

    void setLastX(float lastX) {
		this.lastX = lastX;
	}

    void setCurX(float curX) {
		this.curX = curX;
	}

    void setScrollerMsg(int scrollerMsg) {
		this.scrollerMsg = scrollerMsg;
	}

    void setCurY(float curY) {
        this.curY = curY;
    }

    public QuickActionView.MessageHandler getHandler() {
        return handler;
    }
}
