/*
 * A vertical layout holds a zero-height header (progress bar and text) above a frame that holds
 * the subclass's scrollable view. onInterceptTouchEvent watches each gesture and takes it once the
 * finger moves down past the touch slop while isReadyForPull holds. onTouchEvent then sizes the
 * header from the drag. Release at or beyond the threshold calls startRefresh, which pins the
 * header open and notifies the listener. refreshing blocks new pulls until onRefreshComplete
 * closes the header.
 */
package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.mail.R;

/**
 * Holds a scrollable view under a header. Dragging down while the view is at its top opens the
 * header; releasing it past the threshold starts a refresh that lasts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_DOWN_TO_REFRESH
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnPullListener {
        void onPull();
    }

    /** The header follows the finger at half its speed. */
    private static final int FRICTION = 2;

    private final T refreshableView;
    protected final FrameLayout content;
    private final LinearLayout header;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private final int threshold;
    private final int touchSlop;
    private OnRefreshListener onRefreshListener;
    private OnPullListener onPullListener;
    /**
     * Starts null, so pulls stay off until setMode(PULL_DOWN_TO_REFRESH) is called.
     */
    private Mode mode;
    private boolean refreshEnabled = true;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private CharSequence statusLabel;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Sixty density-independent pixels: at density 2.0 the header must reach 120 px, which
        // takes a 240 px drag after FRICTION.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        header.addView(headerProgress);
        headerText = new TextView(context);
        // One sixth of the threshold, 10 dp, separates the text from the progress bar.
        headerText.setPadding(threshold / 6, 0, 0, 0);
        header.addView(headerText);
        // Height 0 hides the header; setHeaderHeight later changes these same layout params.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        content = new FrameLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        content.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Weight 1 lets the content take all the height the header leaves.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view shows its very top, so a downward drag means a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnPullListener(OnPullListener listener) {
        onPullListener = listener;
    }

    /** Text the header shows while it is pulled, such as the last refresh error. */
    public void setStatusLabel(CharSequence label) {
        statusLabel = label;
    }

    /**
     * Must follow every refresh: while refreshing is true, onInterceptTouchEvent refuses all
     * gestures.
     */
    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode != Mode.PULL_DOWN_TO_REFRESH || !refreshEnabled || refreshing) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Each new gesture starts unpulled, so a drag that went past the slop earlier does
                // not carry over.
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move counts, and only once per gesture; upward drags and a list
                // scrolled away from its top pass through to the child.
                if (!pulling && ev.getY() - downY > touchSlop && isReadyForPull()) {
                    pulling = true;
                    if (onPullListener != null) {
                        onPullListener.onPull();
                    }
                }
                break;
        }
        // Returning true steals the rest of the gesture from the child, so later events reach
        // onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                headerProgress.setVisibility(GONE);
                headerText.setText(statusLabel);
                // A 150 px drag gives a 75 px header; moving back above the start point clamps the
                // height to 0.
                setHeaderHeight(Math.max(0, (int) (ev.getY() - downY) / FRICTION));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // A cancelled gesture never refreshes, even past the threshold.
                if (header.getLayoutParams().height >= threshold && ev.getAction() == MotionEvent.ACTION_UP) {
                    startRefresh();
                } else {
                    setHeaderHeight(0);
                }
                break;
        }
        return true;
    }

    private void startRefresh() {
        refreshing = true;
        // The header stays at exactly the threshold height during the refresh, whatever height the
        // drag reached.
        setHeaderHeight(threshold);
        headerProgress.setVisibility(VISIBLE);
        headerText.setText(R.string.mapp_loading);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        header.requestLayout();
    }
}
