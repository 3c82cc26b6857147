/*
 * Swipeable list row that slides its content child (index 0) left to reveal an actions child
 * (index 1, a QuickActionLayout) on the right, with a fading shadow under the actions and a damped
 * shift when dragged past their width. Once a horizontal drag passes the touch slop, touches are
 * intercepted and fed to a GestureDetector, whose GestureListener turns scrolls into moveContent
 * calls and flings into handleFling. Animations run as a loop of handler messages: scheduleMessage
 * posts one type, processMessage advances the SlideScroller, applies that step in the direction
 * the message type implies, and reposts until the scroller finishes. Offset changes from touch and
 * animation go through moveContent, which updates scrollOffset, mirrors it into the ScrollState
 * and reports opening and closing to the listener. The scroller, detector, listener and handler
 * live in a ScrollState that an adapter can swap in with setState when the row is reused for
 * another position.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.view.slide.SlideScroller;

@Log.LogConfig(level = Log.Level.V, tag = "QuickActions")
public class QuickActionView extends ViewGroup {
    static final Log LOG = Log.forClass(QuickActionView.class);

    public interface QuickActionListener {
        void onOpened(int position);
        void onClosed(int position);
    }

    /**
     * Message types for the animation loop; each type also fixes the sign processMessage gives a
     * step: SCROLL_LEFT and OVERSCROLL move the row further open, SCROLL_RIGHT and JUSTIFY move it
     * back toward closed.
     */
    private static final int MSG_SCROLL_LEFT = 0;
    private static final int MSG_SCROLL_RIGHT = 1;
    private static final int MSG_JUSTIFY = 2;
    private static final int MSG_OVERSCROLL = 3;

    /**
     * Marks an unset position or, in ScrollState, that no animation message has been recorded.
     */
    static final int NONE = -1;

    private int position = NONE;
    /**
     * Pixels the content has moved left: 0 when closed, the actions layout's measured width when
     * fully open, more than that while overscrolled; only moveContent and setScrollOffset change
     * it.
     */
    private int scrollOffset;
    private int restoredPosition = NONE;

    private int itemHeight;
    private int itemWidth;
    /**
     * Width given to a WRAP_CONTENT actions child in onMeasure; stays 0 until setActions runs.
     */
    private int actionsWidth;
    private int itemLayoutId;
    private int shadowOffset;
    private int edgeWidth;
    private Drawable shadowDrawable;
    /**
     * Divides the overscroll excess in onLayout, so a larger value moves the actions layout less.
     */
    private int slowdownFactor;
    /**
     * Compared with DIRECTION_RIGHT in drawChild to choose where the shadow starts.
     */
    private int edgeMode;

    /**
     * Latch so onOpened fires once per opening: set when the offset passes half the actions width,
     * cleared when the offset returns to 0.
     */
    private boolean halfOpened;
    /**
     * True while animateClose runs; onTouchEvent refuses touches meanwhile, and moveContent clears
     * it on reaching 0.
     */
    private boolean animating;

    private final int touchSlop;

    private QuickActionListener actionListener;
    private GestureListener gestureListener;
    private GestureDetector gestureDetector;
    private MessageHandler handler;
    private SlideScroller scroller;
    private float downX;
    private float downY;
    /**
     * Last scroller X read, in the scroller's coordinates (plus or minus the content's remaining
     * distance), used to turn absolute scroller positions into per-step deltas.
     */
    private float scrollPosition;

    /**
     * Restored open state waiting for the actions layout to be measured; onLayout applies it once
     * and clears it.
     */
    private QuickActionState pendingState;
    /**
     * Mirror of this row's scroll values and the objects driving them, handed to the adapter and
     * replaceable through setState.
     */
    private ScrollState state;

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public QuickActionView(Context context) {
        this(context, null);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.quickActionsStyle);
    }

    public QuickActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);

        // GestureListener and MessageHandler are static and reach the view through setView, so a
        // ScrollState can later rebind them to a different view.
        gestureListener = new GestureListener();
        gestureListener.setView(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // A long press would stop the detector's scroll callbacks, so a pause before dragging must
        // not count as one.
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new SlideScroller(getContext());

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        handler = new MessageHandler();
        handler.setView(this);
        // Must come after the scroller, detector, listener and handler exist, because this
        // ScrollState captures those objects.
        state = new ScrollState(this);
        // ViewGroups start with willNotDraw set; clearing it makes this view take part in normal
        // drawing.
        setWillNotDraw(false);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction > 0 || isOpen();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray style = null;
        try {
            style = context.getTheme().obtainStyledAttributes(attrs, R.styleable.QuickActionView, defStyle, 0);

            // Indices follow the order of R.styleable.QuickActionView. Defaults passed
            // to getDimensionPixelSize are raw pixels, not dp.
            slowdownFactor = style.getInteger(0, 4);
            edgeWidth = style.getDimensionPixelSize(1, 50);
            shadowOffset = style.getDimensionPixelSize(6, 0);
            itemWidth = style.getDimensionPixelSize(2, 88);
            itemHeight = style.getDimensionPixelSize(3, 64);
            itemLayoutId = style.getResourceId(4, R.layout.quick_action_element);
            shadowDrawable = style.getDrawable(5);
            edgeMode = style.getInt(7, 0);
        } finally {
            if (style != null) {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                style.recycle();
            }
        }
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow is drawn just before the actions layout, so it lands over the content (drawn
        // first as child 0) and under the actions.
        if (child == getActionsLayout()) {
            final int edge = edgeMode == DIRECTION_RIGHT ? 0 : child.getLeft();
            shadowDrawable.setBounds(edge - shadowOffset, 0, getRight(), child.getHeight());
            // Alpha grows with the offset relative to the room right of the actions' left edge,
            // clamped to 0..255: width 720, actions left 280 and offset 220 give 220 / 440 * 255 =
            // 127.
            final int alpha = Math.min(255, Math.max(0, (int) ((0 + scrollOffset) / ((float) (getWidth() - child.getLeft())) * 255)));
            if (alpha > 0) {
                shadowDrawable.setAlpha(alpha);
                shadowDrawable.draw(canvas);
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    void moveContent(int offset) {
        // A zero delta returns early, so it neither redraws nor reports a close again.
        if (offset != 0) {
            scrollOffset += offset;
            state.setDistance(scrollOffset);
            // The actions layout and the shadow both read the new offset, so it is pushed and the
            // view redrawn at once.
            getActionsLayout().setOffset(scrollOffset);
            refreshLayout();
            // With 5 actions of 88 px (440 px), passing 220 px reports onOpened once; a later
            // return to exactly 0 reports onClosed and clears both flags.
            if (scrollOffset > getChildAt(1).getMeasuredWidth() / 2 && !halfOpened) {
                notifySelection(true); //we pretty much opened
                halfOpened = true;
            } else if (scrollOffset == 0) { //we closed
                notifySelection(false);
                animating = false;
                halfOpened = false;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ratio scrollOffset / oldw is cast to int before it is multiplied by w: offset 200
        // with oldw 720 gives 0 * w - 200 = -200, so the row closes; only an offset of at least
        // the old width keeps a nonzero ratio.
        if (oldw != w && w != 0) {
            moveContent((((int) (0 + scrollOffset / ((float) oldw)) * w)) - scrollOffset);
        }
    }

    private void notifySelection(boolean opened) {
        if (actionListener != null) {
            if (opened) {
                actionListener.onOpened(position);
            } else {
                actionListener.onClosed(position);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured by layout width: a fixed width exactly, MATCH_PARENT at the
        // parent's width, WRAP_CONTENT at the parent's width for child 0 and at actionsWidth for
        // the actions; heights go in as UNSPECIFIED with itemHeight as the size.
        final int parent = MeasureSpec.getSize(widthMeasureSpec);
        getActionsLayout().setItemWidth(itemWidth);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getLayoutParams().width > 0) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            } else if (child.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
                child.measure(MeasureSpec.makeMeasureSpec(parent, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            } else if (child.getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
                child.measure(MeasureSpec.makeMeasureSpec(i == 0 ? parent : actionsWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            }
        }
        // The shorter child is measured again at exactly the taller one's height so both line up;
        // content 72 and actions 64 remeasure the actions at 72.
        final int desiredHeight = Math.max(getChildAt(1).getMeasuredHeight(), getChildAt(0).getMeasuredHeight());
        if (getChildAt(1).getMeasuredHeight() > getChildAt(0).getMeasuredHeight()) {
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(getChildAt(0).getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        } else if (getChildAt(1).getMeasuredHeight() < getChildAt(0).getMeasuredHeight()) {
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(getChildAt(1).getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        }

        // Width follows the size in the parent's spec whatever its mode.
        setMeasuredDimension(parent, desiredHeight);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the open flag is saved; an open row comes back fully open, not at its exact offset.
        final Parcelable superState = super.onSaveInstanceState();
        final QuickActionState savedState = new QuickActionState(superState);
        savedState.opened = isOpen();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof QuickActionState) {
            QuickActionState loaded = (QuickActionState) state;
            super.onRestoreInstanceState(loaded.getSuperState());
            if (loaded.opened) {
                // Before the actions layout is measured its width is unknown, so the move waits
                // for onLayout.
                if (!getActionsLayout().isMeasured()) {
                    pendingState = loaded;
                } else {
                    // moveContent adds to the current offset, so a row at 0 ends exactly at the
                    // actions width.
                    moveContent(getActionsLayout().getMeasuredWidth());
                }
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Applied before the children are laid out, so the layout below already uses the restored
        // offset.
        if (pendingState != null) {
            moveContent(getActionsLayout().getMeasuredWidth());
            pendingState = null;
        }
        getChildAt(0).layout(0, 0, r, getChildAt(0).getMeasuredHeight());
        // Past full open the actions shift further left by the excess divided by slowdownFactor in
        // integer arithmetic: actions 440, offset 520 and factor 4 give 80 / 4 = 20, laying the
        // actions from 720 - 440 - 20 = 260.
        float wobbleOffset = isFullyOpen() ? (scrollOffset - getChildAt(1).getMeasuredWidth()) / slowdownFactor : 0;
        getChildAt(1).layout(getChildAt(0).getMeasuredWidth() - getChildAt(1).getMeasuredWidth() - (int)wobbleOffset, 0, r, getChildAt(0).getMeasuredHeight());
    }

    /**
     * Strictly greater, so sitting exactly at the actions width is not overscroll.
     */
    private boolean isFullyOpen() {
        return scrollOffset > getChildAt(1).getMeasuredWidth();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a drag that passes the touch slop horizontally and is more horizontal than vertical
        // is taken from the children; with slop 16, moving 20 px across and 5 down is taken, 20
        // across and 30 down is not.
        boolean handled = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                state.setCurX(downX);
                downY = ev.getY();
                state.setCurY(downY);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float deltaX = downX - ev.getX();
                final float deltaY = downY - ev.getY();
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    // The detector never saw the real down, so this move is rewritten as a down to
                    // start its gesture here; later events then go to onTouchEvent.
                    ev.setAction(MotionEvent.ACTION_DOWN);
                    // A drag during animateClose ends the close and reports the row as opened; the
                    // detector's onDown then removes the pending animation messages.
                    if (animating) {
                        animating = false;
                        actionListener.onOpened(position);
                    }
                    gestureDetector.onTouchEvent(ev);
                    handled = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Other actions, cancel included, fall back to ViewGroup's default.
                handled = super.onInterceptTouchEvent(ev);
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // On a closed row a down counts only inside the edgeWidth strip at the right, and while
        // animateClose runs every event is refused; right 720 and edge 50 accept a down at x 680
        // but not at 600, and a refused down keeps the rest of that gesture away from this view.
        if ((event.getAction() == MotionEvent.ACTION_DOWN && !isOpen() && event.getX() < getRight() - edgeWidth)
                || animating) {
            return false;
        }
        // On an up the detector returns true only when it reported a fling, which handleFling
        // always accepts; a slow release falls through to the settle below.
        handled = gestureDetector.onTouchEvent(event);
        if (!handled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isFullyOpen()) {
                        animateOverscroll();
                    } else {
                        // Released without a fling, the row opens if more than half the actions
                        // show and closes otherwise: with actions 440 it opens from 250 and closes
                        // from 200.
                        settle(scrollOffset > getChildAt(1).getWidth() / 2);
                    }
                    break;
            }
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private boolean isAtMaxOffset() {
        // A zero-width actions layout never counts as at its maximum, even at offset 0.
        return scrollOffset >= getChildAt(1).getMeasuredWidth() && getChildAt(1).getMeasuredWidth() != 0;
    }

    private boolean isOpen() {
        // The actions width is never negative, so this comes down to any positive offset, partial
        // ones included.
        return isAtMaxOffset() || scrollOffset > 0;
    }

    private int getRemainingDistance() {
        // The animations start the scroller at this value or its negation; processMessage uses
        // only the size of each step.
        return getChildAt(0).getWidth() - scrollOffset;
    }

    private boolean handleFling(float velocity) {
        // Distance a fling would cover: velocity squared over twice the scroller's
        // getPhysicalCoeff().
        final float finalDistance = (velocity * velocity) / (2 * scroller.getPhysicalCoeff());
        scrollPosition = Math.abs(getRemainingDistance());
        state.setLastX(scrollPosition);
        if (scrollOffset < getChildAt(1).getMeasuredWidth()) {
            // Dragging left gives a negative velocityX. Below full open, a leftward fling that
            // would travel past the actions width flings on as SCROLL_LEFT, and any other fling
            // settles, open if leftward and closed if rightward; at or past full open the fling
            // runs as OVERSCROLL.
            if (finalDistance > getChildAt(1).getMeasuredWidth() && velocity < 0) {
                animateTo(velocity, MSG_SCROLL_LEFT);
            } else {
                settle(velocity < 0);
            }
        } else {
            animateTo(velocity, MSG_OVERSCROLL);
        }
        // Always true, so the detector reports the up as handled and onTouchEvent does not settle
        // again.
        return true;
    }

    public int getPosition() {
        return position;
    }

    private void onScrollDelta(int delta) {
        moveContent(delta);
        // Beyond full open the actions' position depends on the offset, so a new layout is needed.
        if (scrollOffset > getChildAt(1).getMeasuredWidth()) {
            requestLayout();
        }
    }

    /**
     * Both directions run for 700 ms. Opening starts at the positive remaining distance, so
     * animateScroll picks SCROLL_LEFT and covers the gap to the actions width; closing starts at
     * its negation, picks SCROLL_RIGHT and removes the whole offset: content 720 and offset 200
     * close from -520 over 200 px.
     */
    private void settle(boolean open) {
        if (open) {
            animateScroll(Math.abs(getRemainingDistance()), Math.abs(getChildAt(1).getMeasuredWidth() - scrollOffset), 700);
        } else {
            animateScroll(-getRemainingDistance(), scrollOffset, 700);
        }
    }

    private void animateTo(float velocity, int msgType) {
        // Any running scroll is stopped first; the fling starts at the remaining distance with X
        // bounds of plus and minus Integer.MAX_VALUE, and scheduleMessage starts the step loop.
        scroller.setFinished(true);
        scroller.fling(Math.abs(getRemainingDistance()), 0,
                        (int) (velocity),
                        0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        scheduleMessage(msgType);
    }


    /**
     * The sign of start picks the message type and so the direction each step is applied in; the
     * scroller's own direction does not matter, since processMessage uses only the step size.
     */
    private void animateScroll(float start, float delta, int duration) {
        scroller.setFinished(true);
        scrollPosition = start;
        state.setLastX(scrollPosition);
        scroller.startScroll((int) start, 0, (int) (delta), 0, duration);
        if (start > 0) {
            scheduleMessage(MSG_SCROLL_LEFT);
        } else {
            scheduleMessage(MSG_SCROLL_RIGHT);

        }
    }

    /**
     * Pulls an overscrolled row back to the actions width over 1500 ms, covering exactly the
     * excess: offset 520 with actions 440 moves 80 px in JUSTIFY steps.
     */
    private void animateOverscroll() {
        scroller.setFinished(true);
        scrollPosition = scrollOffset - getChildAt(0).getWidth();
        state.setLastX(scrollPosition);
        scroller.startScroll((int) scrollPosition, 0, (int) (scrollOffset - getChildAt(1).getMeasuredWidth()), 0, 1500);
        scheduleMessage(MSG_JUSTIFY);
    }

    /**
     * Removing all four animation types first leaves one loop on this handler; the type is
     * recorded so a restored state can resume it, and the first step runs on the next pass of the
     * handler's queue.
     */
    void scheduleMessage(int what) {
        removePendingMessages();
        state.setScrollerMsg(what);
        handler.sendEmptyMessage(what);
    }

    private void removePendingMessages() {
        handler.removeMessages(MSG_SCROLL_LEFT);
        handler.removeMessages(MSG_SCROLL_RIGHT);
        handler.removeMessages(MSG_JUSTIFY);
        handler.removeMessages(MSG_OVERSCROLL);
    }

    /**
     * One animation step: the delta is the absolute change of the scroller's X since the last
     * step, and the message type alone gives its sign.
     */
    void processMessage(int what) {
        scroller.computeScrollOffset();
        final int x = scroller.getCurrX();
        final int delta = (int) (Math.abs(scrollPosition - x));
        scrollPosition = x;
        state.setLastX(scrollPosition);
        if (what == MSG_SCROLL_LEFT || what == MSG_OVERSCROLL) {
            moveContent(delta);
        } else if (what == MSG_SCROLL_RIGHT || what == MSG_JUSTIFY) {
            moveContent(-delta);
        }

        // JUSTIFY and OVERSCROLL move the row past full open, where onLayout's shift depends on
        // the offset.
        if (what == MSG_JUSTIFY || what == MSG_OVERSCROLL) {
            requestLayout();
        }

        // A SCROLL_LEFT fling that passes full open goes on as OVERSCROLL on the same scroller,
        // with friction set to 2.
        if (what == MSG_SCROLL_LEFT && isFullyOpen()) {
            scroller.setFriction(2);
            state.setScrollerMsg(MSG_OVERSCROLL);
            handler.sendEmptyMessage(MSG_OVERSCROLL);
        } else {
            if (what == MSG_OVERSCROLL) {
                //quick revert after overdrag
                scroller.setFriction(2);
            }
            // An unfinished scroller reposts the same type, one step per pass of the message
            // queue; a finished OVERSCROLL, unless animateClose runs, starts the pull back to the
            // actions width.
            if (!scroller.isFinished()) {
                handler.sendEmptyMessage(what);
                state.setScrollerMsg(what);
            } else if (what == MSG_OVERSCROLL && !animating) {
                animateOverscroll();
            } else if (scroller.isFinished()) {
            }
        }
    }

    /**
     * Readable name of an animation message type, or "unknown message" for any other value.
     */
    String getMessageName(int what) {
        final String msgName;
        switch (what) {
            case MSG_SCROLL_LEFT:
                msgName = "MSG_SCROLL_LEFT";
                break;
            case MSG_SCROLL_RIGHT:
                msgName = "MSG_SCROLL_RIGHT";
                break;
            case MSG_JUSTIFY:
                msgName = "MSG_JUSTIFY";
                break;
            case MSG_OVERSCROLL:
                msgName = "MSG_OVERSCROLL";
                break;
            default:
                msgName = "unknown message";
                break;
        }
        return msgName;
    }

    private void refreshLayout() {
        ((QuickActionLayout) getChildAt(1)).updateChildren();
        invalidate();
    }

    /**
     * Child 1 must be a QuickActionLayout, or the cast throws.
     */
    private QuickActionLayout getActionsLayout() {
        return (QuickActionLayout) getChildAt(1);
    }

    /**
     * Same 700 ms opening animation as settle(true), available to callers outside the view.
     */
    public void settleOpen() {
        animateScroll(Math.abs(getRemainingDistance()), Math.abs(getChildAt(1).getMeasuredWidth() - scrollOffset), 700);
    }

    /**
     * Start is never positive, so the steps run as SCROLL_RIGHT and remove the whole offset;
     * animating stays true, refusing touches, until moveContent reaches 0.
     */
    public void animateClose() {
        animating = true;
        animateScroll(getRemainingDistance() < 0 ? getRemainingDistance() : -getRemainingDistance(), scrollOffset, 700);
    }

    public void setActions(QuickAction action) {
        // Five actions of 88 px give 440 px, the width a WRAP_CONTENT actions child gets in
        // onMeasure.
        actionsWidth = action.getActionCount() * itemWidth;
        getActionsLayout().setDataSource(action);
    }

    public void setPosition(int position) {
        this.position = position;
        // The stored position is what onOpened and onClosed report.
        getActionsLayout().setMaxWidth(position);
    }

    public void setActionListener(QuickActionListener listener) {
        actionListener = listener;
    }


    static final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private QuickActionView view;

        void setView(QuickActionView view) {
            this.view = view;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the row stops any running animation; returning true lets the detector go on
            // to report scrolls and flings.
            view.removePendingMessages();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Keeps the list and other ancestors from taking the gesture once the row moves;
            // distanceX is positive when the finger moves left, which opens the row.
            view.requestDisallowInterceptTouchEvent(true);
            view.onScrollDelta((int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            view.requestDisallowInterceptTouchEvent(true);
            return view.handleFling(velocityX);
        }
    }

    /**
     * Saved state carrying only whether the row was open, written as 1 or 0 after the superclass
     * data.
     */
    protected static class QuickActionState extends BaseSavedState {

        private boolean opened;

        /**
         * Constructor called from {@link QuickActionView#onSaveInstanceState()}
         */
        public QuickActionState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        public QuickActionState(Parcel source) {
            super(source);
            opened = source.readInt() > 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(opened ? 1 : 0);
        }

        public static final Creator<QuickActionState> CREATOR = new Creator<QuickActionState>() {
            public QuickActionState createFromParcel(Parcel source) {
                return new QuickActionState(source);
            }

            public QuickActionState[] newArray(int size) {
                return new QuickActionState[size];
            }
        };
    }

    /**
     * Built with no looper argument, so it runs on the looper of the thread that constructs it;
     * each message goes to the bound view's processMessage.
     */
    static final class MessageHandler extends Handler {
        private QuickActionView view;

        void setView(QuickActionView view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            view.processMessage(msg.what);
        }
    }

    public void setRestoredPosition(int restoredPosition) {
        this.restoredPosition = restoredPosition;
    }

    public void setScroller(SlideScroller mScroller) {
        this.scroller = mScroller;
    }

    public void setGestureDetector(GestureDetector mGestureDetector) {
        this.gestureDetector = mGestureDetector;
    }

    public void setScrollPosition(float scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public void setScrollOffset(int mScrollOffset) {
        this.scrollOffset = mScrollOffset;
    }

    public void setDownX(float mDownX) {
        this.downX = mDownX;
    }

    public void setDownY(float mDownY) {
        this.downY = mDownY;
    }

    public SlideScroller getScroller() {
        return scroller;
    }

    public int getRestoredPosition() {
        return restoredPosition;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public float getScrollPosition() {
        return scrollPosition;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }

    public GestureListener getGestureListener() {
        return gestureListener;
    }

    public MessageHandler getMessageHandler() {
        return handler;
    }

    ScrollState getState() {
        return state;
    }

    String describeCurrentState() {
        return describeState(state);
    }

    String describeState(ScrollState state) {
        return state != null ? state.toString() : null;
    }

    /**
     * Binds an adapter-held state to this view before restoreState reads it.
     */
    void setState(ScrollState state) {
        this.state = state;
        this.state.setView(this);
        restoreState(this.state);
    }

    /**
     * Swaps in the state's scroller, detector, listener and handler, rebinding the last two to
     * this view, then moves by the difference to the stored distance because moveContent adds:
     * stored 440 with current 120 moves 320. A recorded message type restarts that animation loop.
     */
    public void restoreState(ScrollState state) {
        scrollPosition = state.getLastX();
        downX = state.getCurX();
        downY = state.getCurY();
        restoredPosition = state.getScrollerMsg();
        gestureDetector = state.getGestureDetector();
        gestureListener = state.getTapListener();
        gestureListener.setView(this);
        handler = state.getHandler();
        handler.setView(this);
        scroller = state.getScroller();
        moveContent(state.getDistance() - scrollOffset);
        if (state.getScrollerMsg() != NONE) {
            scheduleMessage(state.getScrollerMsg());
        }
    }
}
