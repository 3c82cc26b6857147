/*
 * ScrollView that tells children and itself apart on the sum of movement. It feeds every
 * intercepted event into its own onTouchEvent as well, so it can scroll while the children still
 * receive the gesture. It takes over only when the gesture ends with UP or CANCEL, and only if the
 * summed vertical movement passed the touch slop while the summed horizontal movement stayed below
 * it.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "TolerantScrollView")
public class TolerantScrollView extends ScrollView {

    private static final Log LOG = Log.forClass(TolerantScrollView.class);

    public TolerantScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop();
    }

    public TolerantScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public TolerantScrollView(Context context) {
        super(context);
        initTouchSlop();
    }
    
    /**
     * Uses the platform touch slop, scaled for screen density; every constructor calls this.
     */
    private void initTouchSlop() {
        ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Feed the event to ScrollView's own handling as well
        onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture resets both totals and records the starting position.
            totalDx = totalDy = 0;
            updateXY(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            // Totals add the absolute movement between consecutive events, so moving back and
            // forth still counts. Example: moving down 10 px and then up 10 px gives totalDy = 20
            // even though the net movement is 0.
            int dx = Math.abs((int) (downX - ev.getX()));
            downX = (int) ev.getX();
            totalDx += dx;
            int dy = Math.abs((int) (downY - ev.getY()));
            downY = (int) ev.getY();
            totalDy += dy;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Example with a touch slop of 16: totalDy 40 and totalDx 5 return true. totalDx 20
            // instead returns false and resets both totals.
            if (totalDy > touchSlop && totalDx < touchSlop) {
                ret = true;
            } else {
                totalDx = 0;
                totalDy = 0;
            }
            break;
        default:
            break;
        }

        return ret;
    }
    
    /**
     * Distance in pixels that a finger must move before it counts as a scroll.
     */
    private int touchSlop;

    /**
     * Position of the previous event, used to compute the per-event deltas.
     */
    private int downX;
    private int downY;

    /**
     * Summed absolute movement since the last ACTION_DOWN.
     */
    private int totalDx;
    private int totalDy;
    
    private void updateXY(MotionEvent ev){
        downX = (int) ev.getX();
        downY = (int) ev.getY();
    }
}
