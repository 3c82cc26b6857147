/*
 * Shows adapter pages as a horizontal stack: pages before the selected one rest on anchors near
 * the right edge, each stackOffset further left, and the selected page is dragged between its page
 * offset and its anchor. Touches reach StackScroller, which turns finger moves, flings and
 * animations into onDragBy deltas; finishSwipe moves the selected page, repositions neighbours and
 * adds pages via syncStack. A drag runs onDragStart, onDragBy steps, onDragSettle, which snaps the
 * page back or sends it to the stack, then onDragEnd, which may advance selectedPosition. Each
 * child keeps its state in a SlideInfo tag, and drawing clips pages covered by upper ones.
 */
package ru.pelraro.view.slide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pages are addressed three ways: the adapter position, a logical index equal to position minus
 * firstPosition, and the ViewGroup child index; addView inserts at child index 0, so logical index
 * i lives at child getChildCount() - 1 - i and lower positions are drawn on top.
 */
public class SlideStackView extends ViewGroup {
    static final int INVALID_POINTER = -1;
    /**
     * Marks an unset firstPosition or SlideInfo.position; setAdapter resets firstPosition to it
     * and fillItems turns it into 0 before adding the first page.
     */
    static final int INVALID_POSITION = -1;

    /**
     * Maps a drag fraction to a fraction of the view width for a neighbouring page; anchorPos is
     * the selected position and offsetPos the neighbour's position.
     */
    private static interface OffsetCalculator {
        float computeOffset(int anchorPos, int offsetPos, float percent);
    }

    /**
     * Receives the drag lifecycle from StackScroller: onDragStart once per drag, onDragBy for each
     * pixel delta (positive moves the selected page left), onDragSettle when the finger or the
     * first animation stops, and onDragEnd when the settle animation finishes.
     */
    public static interface DragCallback {
        void onDragStart();
        void onDragBy(int delta);
        void onDragEnd();
        void onDragSettle();
    }

    /**
     * onPageScrolled gets the selected page's offset divided by the width of its track, 0 at rest
     * and growing as the page moves right toward its stack slot; onPageSelected fires after a drag
     * ends on a different page than it started on.
     */
    public static interface PageListener {
        public void onPageSelected(int position);
        public void onPageScrolled(int position, float offset);
    }

    /**
     * Serves both as StackScroller's DragCallback and as its gesture listener, so drag deltas,
     * taps and flings all act on selectedPosition of the enclosing view.
     */
    private final class SlideGestureHandler extends GestureDetector.SimpleOnGestureListener implements DragCallback {
        /**
         * Selected position when the current drag began; onDragEnd compares against it so a page
         * change is reported once.
         */
        private int startPosition = INVALID_POSITION;

        @Override
        public void onDragStart() {
            // startPosition is INVALID_POSITION only before the first drag; afterwards onDragEnd
            // keeps it equal to selectedPosition, so this records it just once.
            if(startPosition == INVALID_POSITION) {
                startPosition = selectedPosition;
            }
        }
        @Override
        public void onDragBy(int delta) {
            // Zero deltas are dropped so finishSwipe never runs a layout pass for no movement.
            if(delta != 0) {
                finishSwipe(delta);
            }
        }

        @Override
        public void onDragSettle() {
            // info.position is used as a logical index here; nextView is the page below the
            // selected one, or the selected page itself when it is the last child.
            SlideInfo info = getInfoAt(selectedPosition);
            int nextView = info.position + (info.position < getChildCount() - 1 ? 1 : 0);

            // Released within half the width of the page below: animating by the current offset
            // moves the page left by exactly that much, e.g. offset 300 gives onDragBy steps
            // summing to 300, leaving the offset at 0.
            if(info.offset <= getViewAtIndex(nextView).getWidth() / 2) {
                info.snapped = true;
                scroller.animateTo(info.offset, 0);
            } else {
                // The last adapter page has nothing beneath it to reveal, so it always snaps back.
                if(selectedPosition == adapter.getCount() - 1) {
                    info.snapped = true;
                    scroller.animateTo(info.offset, 0);
                } else {
                    // computeDismissTarget is the gap from the page's left edge to its stack
                    // anchor (negative while the page is left of it), so the animation ends with
                    // the page on the stack; snapped=false tells onDragEnd to advance.
                    int targetOffset = computeDismissTarget();
                    info.snapped = false;
                    scroller.animateTo(targetOffset, 0);
                }
            }
        }

        @Override
        public void onDragEnd() {
            // A page left unsnapped went onto the stack, so the next page becomes selected.
            if(!getInfoAt(getRelativeSelected()).snapped)
                selectedPosition++;
            // Listeners hear of a selection change only when the drag ends, by comparison with the
            // position the drag started at.
            if(selectedPosition != startPosition) {
                notifyPageChanged();
                startPosition = selectedPosition;
            }
            scrollDelta = 0;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap on the stacked pages, without the swipe extension, brings the
            // page before the selected one back.
            if(isTouchOnStack(false)) {
                rewind(true);
                return true;
            } else {
                return super.onSingleTapConfirmed(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Movement itself is applied by StackScroller.onTouch, so nothing is done here.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(scroller.isMoved()) {}
            SlideInfo info = getInfoAt(selectedPosition);

            // The fling aims just past the stack slot when moving right (velocityX > 0) or just
            // left of the resting place otherwise, overshooting by shadowStartWidth or
            // shadowEndWidth.
            int endOffset = computeFlingTarget(velocityX);
            int delta = endOffset - info.offset;
            // The velocity is negated because StackScroller moves the page opposite to the
            // scroller's x; a positive delta, where the page must move right, becomes a negative
            // fling.
            scroller.flingBy(-(int)computeSettleSpeed(delta));
            return true;
        }

        private int computeFlingTarget(float velocityX) {
            return velocityX > 0 ? getRightAnchor(selectedPosition) - getPageOffset(selectedPosition) + shadowStartWidth : 0 - shadowEndWidth;
        }

        /**
         * Initial speed that brings a fling to rest after |delta| pixels under constant
         * deceleration, from v² = 2·a·d with a = getPhysicalCoeff(); e.g. a = 2000 and delta = 100
         * give 632, carrying delta's sign.
         */
        private float computeSettleSpeed(int delta) {
            float result = (float)Math.sqrt(2*scroller.getPhysicalCoeff()*Math.abs(delta));
            return delta < 0 ? -result : result;
        }
    }

    /**
     * Produces drag deltas from three sources, finger moves in onTouch, startScroll animations and
     * flings, by polling the scroller on its own Handler and passing each change of x to the
     * DragCallback. Message 0 runs a move or fling and settles at its end; MSG_FINISH runs the
     * settle animation and ends the drag.
     */
    public static class StackScroller extends ru.pelraro.view.slide.SlideScroller implements OnTouchListener {
        private static final int DEFAULT_DURATION2 = 500;
        public static final int MSG_FINISH = 1;

        private final Handler handler;
        private final DragCallback callback;
        /**
         * Every animation and fling starts from x = 0, so getCurrX is the distance travelled so
         * far.
         */
        private final int minOffset = 0;
        private final int maxOffset = 1;
        private final GestureDetector gestureDetector;
        /**
         * Last x at which a whole-pixel delta was applied; sub-pixel movement stays pending until
         * it adds up to a pixel.
         */
        private float lastTouchX;
        /**
         * True from the first whole-pixel finger move until ACTION_UP; tells applySettleDelta that
         * a finger, not an animation, is moving the page.
         */
        private boolean moved;
        private int activePointerId = INVALID_POINTER;
        private int lastScrollOffset;
        /**
         * True from scheduleSettle until the next drag start, finger down or drag end; while set,
         * updateScrollDelta applies every step undamped.
         */
        private boolean settling;
        /**
         * Whether a drag is in progress, so onDragStart and onDragEnd are each called once per
         * drag.
         */
        private boolean scrolling;

        public StackScroller(Context ctx, DragCallback callback, GestureDetector.OnGestureListener listener) {
            super(ctx);

            this.handler = new ScrollHandler();
            this.callback = callback;
            this.gestureDetector = new GestureDetector(ctx, listener);
            // Long-press detection is turned off; only taps and flings are used from the detector.
            this.gestureDetector.setIsLongpressEnabled(false);
        }

        /**
         * Moves the selected page left by targetOffset pixels (right when negative) over duration
         * ms, or 500 ms when duration is 0; a running animation is discarded first.
         */
        public void animateTo(int targetOffset, int duration) {
            // Stopping the previous animation lets startScroll begin cleanly, and lastScrollOffset
            // 0 matches its start x.
            setFinished(true);
            lastScrollOffset = minOffset;

            startScroll(minOffset, 0, targetOffset, 0, duration != 0 ? duration : DEFAULT_DURATION2);

            // Message 0 drives the animation; when it finishes, the handler calls scheduleSettle.
            scheduleMessage(0);
            // Starts a drag if none is running, so onDragEnd later follows even for programmatic
            // moves.
            beginDrag();
        }

        /**
         * Flings from x = 0 with nearly unbounded limits so only deceleration ends it; the handler
         * then settles as it does after an animation.
         */
        public void flingBy(int velocity) {
            lastScrollOffset = minOffset;

            fling(lastScrollOffset, 0, velocity, 0, Integer.MIN_VALUE + 1, Integer.MAX_VALUE, 0, 0);
            scheduleMessage(0);
        }

        /**
         * Ends any animation and drops pending messages; the drag flags are left as they are, so
         * onDragEnd is not called.
         */
        public void stop() {
            setFinished(true);
            clearMessages();
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Only the pointer chosen in onInterceptTouchEvent is tracked; when
                // findPointerIndex gives -1 the state is left alone.
                final int pointers = MotionEventCompat.findPointerIndex(ev, activePointerId);

                if(pointers != -1) {
                    lastTouchX = MotionEventCompat.getX(ev, pointers);
                    // A finger down stops the settle and any animation so the page follows the
                    // finger from where it is.
                    settling = false;
                    setFinished(true);
                    clearMessages();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointers = MotionEventCompat.findPointerIndex(ev, activePointerId);

                if(pointers != -1) {
                    final float nextTouchX = MotionEventCompat.getX(ev, pointers);
                    // Truncated to whole pixels; lastTouchX moves only when the delta is non-zero,
                    // so slow moves of 0.4 px each produce a 1 px delta on the third event instead
                    // of being lost.
                    final int delta = (int)(nextTouchX - lastTouchX);

                    if(delta != 0) {
                        moved = true;
                        beginDrag();
                        // A finger moving right gives a negative drag delta, which moves the page
                        // right.
                        callback.onDragBy(-delta);
                        lastTouchX = nextTouchX;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The pointer is forgotten until the next down; ACTION_UP still goes through the
                // gesture detector below.
                moved = false;
                activePointerId = INVALID_POINTER;
            }
            }

            // On ACTION_UP a fling returns true from onFling, and that fling's own animation
            // settles when it ends.
            boolean handled = gestureDetector.onTouchEvent(ev);

            // Without a fling, or at an edge where the settle animation replaces the fling,
            // releasing or cancelling settles at once.
            if((!handled || ((SlideStackView)v).isEdgeReached())
                    && (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
                scheduleSettle();
            }

            return true;
        }

        /**
         * Only one message chain runs at a time: pending ones are removed before the new one
         * starts.
         */
        private void scheduleMessage(int message) {
            clearMessages();
            handler.sendEmptyMessage(message);
        }

        private void clearMessages() {
            handler.removeMessages(0);
            handler.removeMessages(MSG_FINISH);
        }

        /**
         * onDragSettle runs first and may start animateTo, whose message 0 is then replaced by
         * MSG_FINISH, so the settle animation ends the drag instead of settling again.
         */
        private void scheduleSettle() {
            settling = true;
            callback.onDragSettle();
            scheduleMessage(MSG_FINISH);
        }

        private void beginDrag() {
            if(!scrolling) {
                settling = false;
                scrolling = true;

                callback.onDragStart();
            }
        }

        void endDrag() {
            if(scrolling) {
                settling = false;
                callback.onDragEnd();
                scrolling = false;
            }
        }

        boolean isDragging() {
            return scrolling;
        }

        boolean isSettling() {
            return settling;
        }

        boolean isMoved() {
            return moved;
        }
        
        void setActivePointerId(int pointerId) {
            this.activePointerId = pointerId;
        }
        
        /**
         * Re-bases tracking on a new pointer's x so its first move does not jump by the distance
         * between the fingers.
         */
        void setTouchStart(float pos) {
            lastScrollOffset = (int)pos;
            lastTouchX = pos;
        }

        private final class ScrollHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // Each message advances the scroller, forwards the change in x since the previous
                // message and reposts itself until the animation is within a pixel of its end.
                computeScrollOffset();
                final int scrollOffset = getCurrX();
                // delta is previous minus current, and onDragBy receives its negation, the forward
                // movement of x.
                final int delta = lastScrollOffset - scrollOffset;
                lastScrollOffset = scrollOffset;

                if (delta != 0) {
                    callback.onDragBy(-delta);
                }

                // Finishing within a pixel keeps rounding from leaving the chain waiting for a
                // last fraction.
                if (Math.abs(scrollOffset - getFinalX()) < 1) {
                    setFinished(true);
                }

                if (!isFinished()) {
                    handler.sendEmptyMessage(msg.what);
                } else {
                    // Message 0 was a move or fling, which now needs settling; MSG_FINISH was the
                    // settle itself, so the drag ends.
                    if (msg.what == 0) {
                        scheduleSettle();
                    } else {
                        endDrag();
                    }
                }
            }
        }
    }

    /**
     * Per-page state kept as a view tag: offset is how far the page's left edge sits right of its
     * page offset, snapped turns false once a settle sends the page onto the stack, and position
     * is its logical index when added. The drawable is not written to a Parcel.
     */
    public static final class SlideInfo implements Parcelable {
        private int offset  = 0;
        private boolean snapped = true;
        private int position = INVALID_POSITION;
        private Drawable drawable;

        public SlideInfo() {
        }

        /**
         * Reads fields in the order writeToParcel writes them; snapped travels as 1 or 0.
         */
        public SlideInfo(Parcel src) {
            offset = src.readInt();
            snapped = (src.readInt() != 0);
            position = src.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(offset);
            dest.writeInt(snapped ? 1 : 0);
            dest.writeInt(position);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public SlideInfo createFromParcel(Parcel source) {
                return new SlideInfo(source);
            }

            @Override
            public SlideInfo[] newArray(int size) {
                return new SlideInfo[size];
            }
            
        };
    }

    private final class DataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
        }

        @Override
        public void onInvalidated() {
        }

    }
    /**
     * Default params fill the parent in both directions; generateLayoutParams(p) always returns
     * these.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean a;
        boolean b;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

    }

    /**
     * Saves firstPosition, selectedPosition and the adapter's own saved state; page offsets are
     * not part of it.
     */
    protected static final class SlideStackState extends BaseSavedState {
        private int firstPosition;
        private int selectedPosition;
        private Parcelable adapterState;

        public SlideStackState(Parcelable superState) {
            super(superState);
        }

        public SlideStackState(Parcel in) {
            super(in);
            firstPosition = in.readInt();
            selectedPosition = in.readInt();
            // A null class loader makes readParcelable use the default loader.
            adapterState = in.readParcelable(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(firstPosition);
            out.writeInt(selectedPosition);
            out.writeParcelable(adapterState, flags);
        }


        public static final Parcelable.Creator<SlideStackState> CREATOR = new Parcelable.Creator<SlideStackState>() {
            public SlideStackState createFromParcel(Parcel in) {
                return new SlideStackState(in);
            }

            public SlideStackState[] newArray(int size) {
                return new SlideStackState[size];
            }
        };
    }
    /**
     * Past an edge a finger's movement is divided by this factor; applyScrollDelta multiplies by
     * it to keep both accumulators in step.
     */
    private final float scrollScale = 6f;
    /**
     * Friction given to the scroller when an animation or fling runs past an edge.
     */
    private final float settleSpeed = 5f;
    /**
     * Shifts stacked pages while the selected page is past its end edge: the adjacent page moves
     * by the full fraction, a page d positions away by 3/(5·d) of it; e.g. fraction -0.1 of a 1000
     * px view gives -100 px and, two away, -30 px.
     */
    private final OffsetCalculator leftCurve = new OffsetCalculator() {
        @Override
        public float computeOffset(int anchorPos, int offsetPos, float percent) {
            if(anchorPos - 1 != offsetPos) {
                return percent * 3 / (1 * 5 * (anchorPos - offsetPos));
            } else {
                return percent;
            }
        }
    };
    /**
     * Moves the page under the selected one by a quarter of the selected page's overshoot past its
     * anchor.
     */
    private final OffsetCalculator rightCurve = new OffsetCalculator() {
        @Override
        public float computeOffset(int anchorPos, int offsetPos, float percent) {
            return percent * 1 / 4;
        }
    };
    private final DataObserver dataObserver = new DataObserver();
    /**
     * Union of areas dirtied by offsetView during one finishSwipe, invalidated in one call, and
     * cleared after layout.
     */
    private final Rect invalidRect;
    private final ViewConfiguration viewConfig;
    private final StackScroller scroller;
    private final int touchSlop;

    private PageListener pageListener;
    private SlidePagerAdapter adapter;
    /**
     * Position of the page being dragged; pages before it sit on the stack.
     */
    private int selectedPosition;
    /**
     * Adapter position of logical index 0; INVALID_POSITION after an adapter change until the
     * first page is added.
     */
    private int firstPosition;
    private int stackOffset;
    private int pageWidth;
    /**
     * Overshoot of a fling past the resting place (end) and past the stack slot (start).
     */
    private int shadowEndWidth;
    private int shadowStartWidth;
    /**
     * Extra reach used by rewindOnTap when testing whether a down touched the stack.
     */
    private int swipeExtension;
    /**
     * How far the last page is pulled left while the page before it is at rest; see
     * adjustLastView.
     */
    private int edgeOffset;
    private Drawable leftShadow;
    private Drawable rightShadow;
    private boolean drawRightShadow;
    private boolean drawLeftShadow;
    /**
     * Set while syncStack runs from measure or layout so addView uses addViewInLayout.
     */
    private boolean inLayout;
    /**
     * Whether this view intercepts the current gesture.
     */
    private boolean dragging;
    private int activePointerId;
    private float touchStartX;
    private float touchStartY;
    /**
     * Set when the current gesture is left to children: a vertical move beyond the slop, or
     * horizontal motion over a child that can scroll that way.
     */
    private boolean verticalScroll;
    private int scrollDelta;
    /**
     * Edge damping accumulators: smoothOffset collects raw finger movement and rawOffset the
     * damped movement, about smoothOffset / scrollScale.
     */
    private int rawOffset;
    private int smoothOffset;

    public SlideStackView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Theme_Black);
    }
    public SlideStackView(Context context) {
        this(context, null);
    }
    public SlideStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Drawing is turned on and custom child order enabled so drawChild's clipping and shadows
        // run and getChildDrawingOrder is consulted.
        this.setWillNotDraw(false);
        loadAttributes(context, attrs);
        this.viewConfig = ViewConfiguration.get(context);
        this.touchSlop = viewConfig.getScaledTouchSlop();
        this.setChildrenDrawingOrderEnabled(true);
        // One handler instance serves as drag callback and gesture listener.
        SlideGestureHandler gestureHandler = new SlideGestureHandler();
        this.scroller = new StackScroller(context, gestureHandler, gestureHandler);
        this.invalidRect = new Rect();
    }

    /**
     * Reads the styleable by index with pixel defaults: page width 150, stack offset 50, both
     * shadow widths 10, edge offset and swipe extension 0; the TypedArray is recycled even when
     * reading fails.
     */
    private void loadAttributes(Context ctx, AttributeSet attrs) {
        TypedArray props = null;
        
        try {
            props = ctx.getTheme().obtainStyledAttributes(attrs, ResourceIds.StyleableIds.styleable, 0, 0);
            this.pageWidth = props.getDimensionPixelSize(0, 150);
            this.stackOffset = props.getDimensionPixelSize(1, 50);
            this.leftShadow = props.getDrawable(2);
            this.shadowStartWidth = props.getDimensionPixelSize(4, 10);
            this.shadowEndWidth = props.getDimensionPixelSize(5, 10);
            this.edgeOffset = props.getDimensionPixelSize(6, 0);
            this.drawRightShadow = props.getBoolean(7, true);
            this.drawLeftShadow = props.getBoolean(8, false);
            this.rightShadow = props.getDrawable(3);
            this.swipeExtension = props.getDimensionPixelSize(9, 0);
        } finally {
            if (props != null) {
                props.recycle();
            }
        }
    }


    /**
     * Changing adapters drops all pages and stops any animation; firstPosition returns to
     * INVALID_POSITION so fillItems restarts at 0, while selectedPosition is kept. Pages are
     * created by the next measure or layout pass.
     */
    public void setAdapter(SlidePagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterObserver(dataObserver);
            firstPosition = INVALID_POSITION;
            scroller.stop();
            removeAllViews();
        }
        this.adapter = adapter;
        if (adapter != null) {
            this.adapter.registerObserver(dataObserver);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int positionIndex) {
        return positionIndex;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Visible bounds are computed first; gaps and shadows are drawn before the child, which is
        // then clipped to the part no upper page covers.
        Rect visibleArea = getVisibleBounds(child);

        drawPageGaps(canvas, child);
        drawEdgeShadows(canvas, child);
        try {
            canvas.save();
            canvas.clipRect(visibleArea);

            return super.drawChild(canvas, child, drawingTime);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Fills strips not covered by a page with that page's icon drawable: the gap to the page
     * above, the area left of the bottom-most page, and the area right of page 0.
     */
    private void drawPageGaps(Canvas c, View child) {
        final int pos = getPositionForView(child);
        Rect betweenView = getGapRect(pos);
        
        if (!betweenView.isEmpty()) {
            drawPageShadow(c, pos, betweenView);
        }

        // Bottom-most loaded page: the strip from the view's left to this page's left edge.
        if(pos == getChildCount() + firstPosition - 1) {
            Rect rightEdge = getViewBounds(child);
            rightEdge.right = rightEdge.left;
            rightEdge.left = getLeft();
            if(rightEdge.right > rightEdge.left) {
                drawPageShadow(c, pos, rightEdge);
            }
        }

        // Position 0: the strip from its right edge to the view's right.
        if(pos == 0) { 
            Rect leftEdge = getViewBounds(child);
            leftEdge.left = leftEdge.right;
            leftEdge.right = getRight();
            if(leftEdge.right > leftEdge.left) {
                drawPageShadow(c, pos, leftEdge);
            }
        }
    }

    /**
     * Does nothing when the adapter gave no icon for the page.
     */
    private void drawPageShadow(Canvas canvas, int position, Rect bounds) {
        SlideInfo info = getInfoAt(position);
        Drawable d = info.drawable;
        
        if(d != null) {
            try {
                canvas.save();
                canvas.clipRect(bounds);
                d.setBounds(bounds);
                d.draw(canvas);
            } finally {
                canvas.restore();
            }
        }
    }

    /**
     * Strip between this page's right edge and the left edge of the page at logical index position
     * - 1; an empty Rect when they touch or overlap or the position is out of range. E.g. a page
     * spanning 0..600 below one starting at 640 gives 600..640.
     */
    private Rect getGapRect(int position) {
        Rect result = getViewBounds(getViewAtIndex(position - firstPosition));

        if(position >= 1 && position < getChildCount() + firstPosition) {
            Rect betweenView = getViewBounds(getViewAtIndex(position -1));

            result.left = result.right;
            result.right = betweenView.left;
            if(result.right <= result.left) {
                result = new Rect();
            }
        } else {
            result = new Rect();
        }

        return result;
    }

    /**
     * Nothing is drawn without a left shadow drawable, not even a right one. The left shadow is
     * skipped for the last adapter page unless drawLeftShadow is set; the right shadow is drawn
     * only for position 0.
     */
    private void drawEdgeShadows(Canvas canvas, View child) {
        if(leftShadow != null) {
            final int position = getPositionForView(child);
            Rect bounds = new Rect();
            child.getHitRect(bounds);
    
            if(position != adapter.getCount() - 1 || drawLeftShadow) {
                drawShadow(canvas, position, getLeftShadowBounds(bounds), leftShadow);
            }
            if(position == 0 && drawRightShadow && rightShadow != null) {
                drawShadow(canvas, position, getRightShadowBounds(bounds), rightShadow);
            }
        }
    }

    /**
     * setBounds copies the Rect, so the drawable keeps its full bounds while clipAboveViews
     * shrinks only the canvas clip; the visible piece of the gradient stays where it would be
     * unclipped.
     */
    protected void drawShadow(Canvas canvas, int position, Rect bounds, Drawable drawable) {
        drawable.setBounds(bounds);
        clipAboveViews(bounds, position);
        try {
            canvas.save();
            canvas.clipRect(bounds);
            drawable.draw(canvas);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Strip of the shadow's intrinsic width just left of the given rect, full height; empty when
     * there is no left shadow.
     */
    private Rect getLeftShadowBounds(Rect bounds) {
        Rect result = new Rect();

        if(leftShadow == null) {
            return result;
        }
        result.left = bounds.left - leftShadow.getIntrinsicWidth();
        result.top = bounds.top;
        result.right = bounds.left;
        result.bottom = bounds.bottom;

        return result;
    }

    private Rect getRightShadowBounds(Rect bounds) {
        Rect result = new Rect();

        if(rightShadow == null) {
            return result;
        }
        result.left = bounds.right;
        result.top = bounds.top;
        result.right = bounds.right + rightShadow.getIntrinsicWidth();
        result.bottom = bounds.bottom;

        return result;
    }

    /**
     * The child's bounds minus every page drawn above it.
     */
    private Rect getVisibleBounds(final View child) {
        Rect viewArea = getViewBounds(child);
        clipAboveViews(viewArea, getPositionForView(child));
        return viewArea;
    }

    // Removes from viewArea the parts covered by the views stacked above it
    private void clipAboveViews(Rect viewArea, int childIndex) {
        // A view not found among the children has no pages above it to remove.
        if(childIndex < 0) {
            return;
        }
        // childIndex is a position; logical indexes below it belong to pages drawn on top.
        for(int i = childIndex - firstPosition - 1; i >= 0; i--) {
            Rect v = getViewBounds(getViewAtIndex(i));
            boolean changed = cutOut(viewArea, v);
            if(changed) {

            }
        }
    }

    /**
     * When the upper rect lies inside viewArea, cutRect cannot trim an edge, so the upper rect is
     * widened to viewArea's right edge and height and everything right of its left edge is
     * removed. E.g. area (0,0,100,50) with upper (20,0,40,50) ends as (0,0,20,50).
     */
    private static boolean cutOut(Rect viewArea, Rect v) {
        boolean changed = cutRect(viewArea, v);
        if(!changed && viewArea.contains(v)) {
            v.right = viewArea.right + 1;
            v.top = viewArea.top;
            v.bottom = viewArea.bottom;
            changed = cutRect(viewArea, v);
        }
        return changed;
    }

    /**
     * Trims viewArea by an overlapping upper rect, emptying it when fully covered. intersect
     * shrinks above in place to the overlap; each edge equal to the overlap's moves to the
     * opposite side, which for a full-height overlap swaps top and bottom, so sort() restores
     * them. E.g. area (0,0,100,50), upper (60,0,150,50): overlap (60,0,100,50), right becomes 60,
     * top and bottom swap to 50 and 0, sort gives (0,0,60,50).
     */
    private static boolean cutRect(Rect viewArea, Rect above) {
        boolean changed = false;
        if(!viewArea.isEmpty() && !above.isEmpty()) {
            if(above.contains(viewArea)) {
                viewArea.setEmpty();
                changed = true;
            } else if(!viewArea.contains(above) && above.intersect(viewArea)) {
                if(viewArea.left == above.left) {
                    viewArea.left = above.right;
                    changed = true;
                }
                if(viewArea.right == above.right) {
                    viewArea.right = above.left;
                    changed = true;
                }
                if(viewArea.top == above.top) {
                    viewArea.top = above.bottom;
                    changed = true;
                }
                if(viewArea.bottom == above.bottom) {
                    viewArea.bottom = above.top;
                    changed = true;
                }
                if(changed) {
                    viewArea.sort();
                }
            }
        }
        return changed;
    }

    @Override
    public boolean getChildVisibleRect(View child, Rect r, Point offset) {
        return super.getChildVisibleRect(child, r, offset);
    }

    /**
     * Takes the size the parent offers, adds missing pages, then makes each child exactly the full
     * height and as wide as the space from its page offset to the stack slot of the page before
     * it. E.g. width 1080, pageWidth 150, stackOffset 50: position 2 with page offset 0 gets 1080
     * - 200 = 880; position 0 gets 1080 minus its page offset.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        
        int contentHeight = getMeasuredHeight();
        int childHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);


        // inLayout makes addView use addViewInLayout while pages are created here.
        inLayout = true;
        syncStack();
        inLayout = false;
        int contentWidth = getMeasuredWidth();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getViewAtIndex(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = contentWidth - (getSlotOffset(firstPosition + i - 1) + getPageOffset(firstPosition + i));
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), childHeightSpec);
        }
    }

    /**
     * Keeps each page at the same fraction of its track when the width changes: offset × newTrack
     * / oldTrack, where the track is width minus slot offset and page offset. E.g. 425 of an 850
     * px track becomes 525 of a 1050 px one. The first size (oldw 0) and height-only changes are
     * skipped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w == oldw || oldw == 0) {
            return;
        }
        for(int i = 0; i < getChildCount(); i++) {
            View child = getViewAtIndex(i);
            SlideInfo info = getSlideInfo(child);
            int scaledOffset = (int)((info.offset / (float)(oldw - getSlotOffset(info.position) - getPageOffset(info.position))) * (w - getSlotOffset(info.position) - getPageOffset(info.position)));
            setViewPosition(child, getPageOffset(info.position) + scaledOffset);
            info.offset = scaledOffset;
        }
        adjustLastView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;
        syncStack();
        inLayout = false;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getViewAtIndex(i);
            layoutChild(child, firstPosition + i, changed);
        }
        
        invalidRect.setEmpty();
    }

    /**
     * A page spans from its page offset plus offset to the stack anchor of the position before it
     * plus the same offset, so its width stays fixed while it slides. E.g. position 0 at offset 0,
     * page offset 0, in a view at x 0 and 1080 wide spans 0..1080, since getRightAnchor(-1) is
     * getRight().
     */
    protected void layoutChild(View child, int childPos, boolean changed) {
        if(child.getVisibility() == GONE) {
            return;
        }
        // On a layout change, pages before the selected one go back to their stack anchors.
        if(childPos < selectedPosition && changed) {
            relayoutView(childPos);
        }
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        SlideInfo info = getSlideInfo(child);
        int slotStart = 0;
        
        slotStart += getPageOffset(childPos) + info.offset;
        
        int slotEnd = 0;
        int prevRight = getRightAnchor(childPos - 1);
        
        slotEnd += info.offset + prevRight;
        final int listTop = 0;
        
        // Pages added during layout were not measured with their final width, so they are measured
        // once here.
        if(lp.b) {
            lp.b = false;
            child.measure(MeasureSpec.makeMeasureSpec(slotEnd - slotStart, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        child.layout(slotStart, listTop, slotEnd, getHeight());
    }

    /**
     * Filling starts at the position after the last loaded page, using the bottom-most page's left
     * edge as the current edge, then visibility is recomputed; with no children it starts at
     * position 0 with an edge of 0.
     */
    private void syncStack() {
        int rightEdge = 0;
        int bottomChild = 0;
        if(getChildCount() > 0) {
            bottomChild = getLastPosition() + 1;
            View baseView = getViewAtIndex(bottomChild - firstPosition - 1);
            rightEdge = baseView.getLeft() - baseView.getScrollX();
        }

        fillItems(bottomChild, rightEdge);
        updateVisibility();
    }

    /**
     * Walks pages from the top: a page reaching further left than all pages above it and lying in
     * the view stays visible and extends the covered area; any other page becomes INVISIBLE unless
     * its left shadow would show left of the covered area inside the view. INVISIBLE pages keep
     * their layout.
     */
    private void updateVisibility() {
        Rect prevBounds = new Rect();

        // The covered area starts as a zero-width column at the right edge.
        prevBounds.left = getRight();
        prevBounds.top = getTop();
        prevBounds.right = getRight();
        prevBounds.bottom = prevBounds.top + getHeight();

        final Rect parentRect = getViewBounds(this);
        for(int i = 0; i < getChildCount(); i++) {
            View child = getViewAtIndex(i);
            final Rect bounds = getViewBounds(child);
            boolean hidden  = false;
            if(bounds.left < prevBounds.left && Rect.intersects(parentRect, bounds)) {
                prevBounds.union(bounds);
            } else {
                Rect shadowBounds = getLeftShadowBounds(bounds);
                if(shadowBounds.isEmpty()) {
                }
                if(shadowBounds.left >= prevBounds.left || !Rect.intersects(parentRect, shadowBounds)) {
                    hidden = true;
                }
            }
            child.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Animates the selected page onto the stack, and the settle that follows decides whether
     * selectedPosition advances; nothing happens when animated is false.
     */
    public void dismissTopView(boolean animated) {
        if(animated) {
            scroller.animateTo(computeDismissTarget(), 0);
        }
    }

    /**
     * Brings the page before the selected one back by animating its offset to 0; without animation
     * the same offset goes through finishSwipe at once. Nothing happens at position 0.
     */
    public void rewind(boolean animated) {
        if(selectedPosition > 0) {
            selectedPosition--;
            if(animated) {
                scroller.animateTo(getInfoAt(selectedPosition).offset, 0);
            } else {
                finishSwipe(getInfoAt(selectedPosition).offset);
            }
        }
    }

    /**
     * Bounds in the parent's coordinates shifted by the view's own scroll, returned as a new Rect
     * the caller may change.
     */
    private Rect getViewBounds(View view) {
        Rect result = new Rect();
        result.left = view.getLeft() - view.getScrollX();
        result.top = view.getTop() - view.getScrollY();
        result.right = result.left + (view.getRight() - view.getLeft());
        result.bottom = result.top + (view.getBottom() - view.getTop());
        
        return result;
    }

    /**
     * Instantiates adapter pages from position bottom onward, passing this view as container,
     * until one page past the selected one exists and the running edge no longer lies right of the
     * view's left; it stops at the adapter's count.
     */
    private void fillItems(int bottom, int rightEdge) {
        if(adapter == null || adapter.getCount() == 0) {
            return;
        }
        adapter.startUpdate(this);
        final int pageLimit = selectedPosition + 1;

        while(bottom <= pageLimit || rightEdge > getLeft()) {
            if(bottom < adapter.getCount()) {
                if(firstPosition == INVALID_POSITION) {
                    firstPosition = 0;
                }
                adapter.instantiateItem(this, bottom);
                if(selectedPosition > bottom) {
                    rightEdge = getPageOffset(bottom);
                } else {
                    rightEdge = getRightAnchor(bottom - 1);
                }
                bottom++;
            } else {
                break;
            }   
        }
        
        adapter.finishUpdate(this);
    }

    private void relayoutStack() {
        for(int i = 0; i < getRelativeSelected(); i++) {
            relayoutView(firstPosition + i);
        }
    }

    /**
     * Puts the page at position onto its stack anchor by shifting it the distance computeOffsetOut
     * gives, and marks it unsnapped.
     */
    private void relayoutView(int position) {
        final View child = getViewAtIndex(position - firstPosition);
        SlideInfo info = getSlideInfo(child);
        info.snapped = false;

        int oldOffset = computeOffsetOut(position);
        
        offsetView(child, oldOffset);
    }

    /**
     * Accepts any descendant: it climbs parents until reaching a direct child of this view, then
     * maps that child's logical index to a position. Climbing past a non-View parent, or a child
     * not found, gives INVALID_POSITION.
     */
    public int getPositionForView(View v) {
        View view = null;
        int result =  INVALID_POSITION;

        try {
            while(true) {
                View parent = (View)v.getParent();
                if(parent.equals(this)) {
                    view = v;
                    break;
                } else {
                    v = (View)parent;
                }
            }
        } catch (ClassCastException e) {
            return result;
        }

        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = getViewAtIndex(i);
            if (child.equals(view)) {
                result = i + firstPosition;
                break;
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    private View getTopChild() {
        if(getChildCount() > 0) {
            return getViewAtIndex(getChildCount() - 1);
        }
        return null;
    }
    @SuppressWarnings("unused")
    private View getBottomChild() {
        if(getChildCount() > 0) {
            return getViewAtIndex(0);
        }
        return null;
    }

    /**
     * Every page is inserted at child index 0, landing at the bottom of the drawing order, and its
     * position is the number of children before it. Pages before the selected one go straight to
     * the stack.
     */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        final LayoutParams lp = checkLayoutParams(params) ? (LayoutParams) params : (LayoutParams) generateLayoutParams(params);
        SlideInfo info = getSlideInfo(child);
        info.position = getChildCount();
        if(adapter != null) {
            info.drawable = adapter.getPageIcon(info.position);
        }
        // During measure or layout addViewInLayout avoids another layout request; the flag makes
        // layoutChild measure the page.
        if(inLayout) {
            lp.b = true;
            addViewInLayout(child, 0, lp);
        } else {
            super.addView(child, 0, lp);
        }
        if(info.position < selectedPosition) {
            relayoutView(info.position);
        }
    }



    public int getFirstPosition() {
        return firstPosition;
    }

    /**
     * firstPosition - 1 when there are no children.
     */
    public int getLastPosition() {
        return this.firstPosition + getChildCount() - 1;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable base = super.onSaveInstanceState();
        SlideStackState stackState = new SlideStackState(base);
        stackState.firstPosition = firstPosition;
        stackState.selectedPosition = selectedPosition;
        if(adapter != null) {
            stackState.adapterState = adapter.saveState();
        }
        return stackState;
    }

    /**
     * Pages are rebuilt right away only when an adapter is already set; otherwise the restored
     * positions are used at the next measure or layout.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof SlideStackState) {
            SlideStackState stackState = (SlideStackState)state;
            super.onRestoreInstanceState(stackState.getSuperState());
            firstPosition = stackState.firstPosition;
            selectedPosition = stackState.selectedPosition;
            if(adapter != null) {
                adapter.restoreState(stackState.adapterState, null);
                syncStack();
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getEdgeFlags() != 0) {
            return false;
        }
        if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEventCompat.ACTION_POINTER_UP) {
            onPointerUp(ev);
            return true;
        }
        if(!scroller.isDragging()) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                rewindOnTap();
            }
        }
        return scroller.onTouch(this, ev);
    }

    private void rewindOnTap() {
        // The swipe extension also counts touches up to swipeExtension pixels left of the stack.
        if(isTouchOnStack(true)) {
            selectedPosition--;
        }
    }

    /**
     * Tests the down point from onInterceptTouchEvent against the union of the hit rects of the
     * stacked pages, from the one just before the selected page to logical index 0, so gaps
     * between strips count too. With no page on the stack it returns false.
     */
    private boolean isTouchOnStack(boolean checkExtension) {
        final int touchX = (int)touchStartX;
        final int touchY = (int)touchStartY;
        boolean touchOnStack = false;

        Rect unionRect = new Rect();
        for(int i = getLastCheckedIndex(); i >= 0 && !touchOnStack; i--) {
            View view = getViewAtIndex(i);
            Rect viewBounds = new Rect();
            view.getHitRect(viewBounds);
            unionRect.union(viewBounds);
            if(unionRect.contains(touchX, touchY)
                    || checkExtension && unionRect.contains(touchX + swipeExtension, touchY)) {
                touchOnStack = true;
            }
        }
        
        return touchOnStack;
    }

    private int getLastCheckedIndex() {
        return selectedPosition > 0 ? selectedPosition - firstPosition - 1 : INVALID_POSITION;
    }

    /**
     * Decides per gesture whether this view takes the touches: a down on the stack or during a
     * running drag is taken at once; otherwise a move is taken once it passes the touch slop and
     * is more than twice as horizontal as vertical, unless the finger is over a child that can
     * scroll that way.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        // Release or cancel always settles the page, even when no drag began.
        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragging = false;
            verticalScroll = false;

            scroller.scheduleSettle();
            return false;
        }
        if(action != MotionEvent.ACTION_DOWN) {
            if(dragging) {
                return true;
            } else if(verticalScroll) {
                return false;
            }
        }
        switch(action) {
        case MotionEvent.ACTION_POINTER_UP:
            onPointerUp(ev);
            break;

        case MotionEvent.ACTION_DOWN: {
            touchStartX = ev.getX();
            touchStartY = ev.getY();
            activePointerId = MotionEventCompat.getPointerId(ev, 0);
            scroller.setActivePointerId(activePointerId);

            if(scroller.isDragging() || isTouchOnStack(false)) {
                dragging = true;
                verticalScroll = false;
            } else {
                dragging = false;
                verticalScroll = false;
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if(scroller.isMoved()) {
                return true;
            }
            if(activePointerId != INVALID_POINTER) {
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float dx = x - touchStartX;
                final float absdx = Math.abs(dx);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float absdy = Math.abs(y - touchStartY);
                // Horizontal motion over a scrollable child away from the stack is left to that
                // child for the rest of the gesture.
                if(dx != 0 && canScrollChild(this, false, (int)dx, (int)x, (int)y) && !isTouchOnStack(false)) {
                    verticalScroll = true;
                    dragging = false;
                } else if (absdx > touchSlop && 0.5f * absdx > absdy) {
                    dragging = true;
                    // The event is rewritten as a down so the scroller takes this x as its
                    // starting point and the drag is measured from here, not from the first touch.
                    ev.setAction(MotionEvent.ACTION_DOWN);
                    rewindOnTap();
                    scroller.onTouch(this, ev);
                } else if (absdy > touchSlop) {
                    verticalScroll = true;
                }
            }
        }
        }
        return dragging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no pages the view ignores touches so they reach whatever lies behind it.
        return getChildCount() == 0 ? false : super.dispatchTouchEvent(ev);
    }

    /**
     * When the tracked pointer lifts, tracking moves to the other of the first two pointers; the
     * scroller is re-based on its x and any animation stopped.
     */
    private void onPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if(pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            final float x = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            scroller.setActivePointerId(activePointerId);
            scroller.setTouchStart(x);
            scroller.stop();
        }
    }

    /**
     * Creates and attaches a SlideInfo the first time a view is asked about, so every page carries
     * its own state under the contentId tag.
     */
    private SlideInfo getSlideInfo(View child) {
        SlideInfo info = (SlideInfo)child.getTag(ResourceIds.ContentIds.contentId);
        
        if(info == null) {
            info = new SlideInfo();
            child.setTag(ResourceIds.ContentIds.contentId, info);
        }
        return info;
    }

    
    /**
     * Reports whether any view under (x, y) can scroll horizontally against dx, searching children
     * top-most first and translating the point into each child's coordinates; v itself is checked
     * only when checkV is true, so the call from onInterceptTouchEvent ignores this view.
     */
    protected boolean canScrollChild(View v, boolean checkV, int dx, int x, int y) {
        boolean result = true;
        
        if(v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            
            for(int i = count - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if(x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScrollChild(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return result;
                }
            }
        }
        
        return result = canScroll(v, checkV, dx);
        
    }

    protected boolean canScroll(View v, boolean checkV, int dx) {
        // A finger moving right (dx > 0) asks whether content can scroll toward its start, hence
        // -dx.
        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }

    private SlideInfo getInfoAt(int index) {
        return getSlideInfo(getViewAtIndex(index));
    }

    /**
     * Logical index 0 is the last child; e.g. with 3 children, index 0 is getChildAt(2) and index
     * 2 is getChildAt(0).
     */
    private View getViewAtIndex(int index) {
        return getChildAt(getChildCount() - 1 - index);
    }

    private int getRelativeSelected() {
        return selectedPosition - firstPosition;
    }

    /**
     * Distance from the page's current left edge (page offset plus offset) to its stack anchor;
     * offsetView by it puts the page on the anchor. E.g. page offset 0, offset 100 and anchor 930
     * give -830, moving the page 830 px right.
     */
    private int computeOffsetOut(int position) {
        int anchor = getRightAnchor(position);
        return getPageOffset(position) + getInfoAt(position - firstPosition).offset - anchor;
    }

    private int computeDismissTarget() {
        int anchor = getRightAnchor(selectedPosition);
        return getPageOffset(selectedPosition) + getInfoAt(getRelativeSelected()).offset - anchor;
    }

    /**
     * Left edge of a page on the stack: a view ending at 1080 with pageWidth 150 and stackOffset
     * 50 puts position 0 at 930 and position 2 at 830; position -1 gets the right edge itself.
     */
    private int getRightAnchor(int position) {
        return getRight() - getSlotOffset(position);
    }

    private int getSlotOffset(int position) {
        return position < 0 ? 0 : pageWidth + stackOffset * position;
    }

    /**
     * The value adapter.getPageType returns is used directly as the page's resting left edge in
     * pixels; 0 without an adapter.
     */
    private int getPageOffset(int position) {
        return adapter == null ? 0 : adapter.getPageType(position);
    }

    /**
     * Applies one drag step: edge damping may shrink the delta, the selected page moves by the
     * result, the listener hears of it, neighbours and the last page are repositioned, missing
     * pages are added and the touched area is redrawn in one invalidate.
     */
    private void finishSwipe(int delta) {
        updateScrollDelta(delta);
        
        View selected = getViewAtIndex(getRelativeSelected());
        offsetView(selected, scrollDelta);
        if(pageListener != null) {
            notifyPageScroll();
        }
        adjustLastView();
        syncStack();
        if(!invalidRect.isEmpty()) {
            invalidate(invalidRect.left, invalidRect.top, invalidRect.right, invalidRect.bottom);
            invalidRect.setEmpty();
        }
    }

    private void notifyPageScroll() {
        if(pageListener != null) {
            float normalizedOffset = getNormalizedOffset(selectedPosition);
            pageListener.onPageScrolled(selectedPosition, normalizedOffset);
        }
    }

    private void notifyPageChanged() {
        if(pageListener != null) {
            pageListener.onPageSelected(selectedPosition);
        }
    }

    /**
     * Offset divided by the page's track width; e.g. a 1080 px view, position 0 with pageWidth 150
     * and page offset 0 has a 930 px track, so offset 465 gives 0.5. The argument only picks the
     * page; the track comes from its info.position.
     */
    private float getNormalizedOffset(int position) {
        SlideInfo info = getInfoAt(position);
        float normalizedOffset = info.offset / (float)(getWidth() - getSlotOffset(info.position) - getPageOffset(info.position));
        return normalizedOffset;
    }

    /**
     * Moves the page left by relativeDelta and lowers its offset by the same amount, keeping left
     * edge and offset in step; old and new areas, shadows included, go into invalidRect for
     * finishSwipe.
     */
    private void offsetView(View child, int relativeDelta) {
        SlideInfo info = getSlideInfo(child);
        Rect viewRect = getViewDirtyRect(child);
        info.offset -= relativeDelta;
        child.offsetLeftAndRight(-relativeDelta);
        viewRect.union(getViewDirtyRect(child));
        invalidRect.union(viewRect);
    }

    /**
     * Places the page's left edge at left and derives its offset from it; unlike offsetView it
     * invalidates at once.
     */
    private void setViewPosition(View child, int left) {
        SlideInfo info = getSlideInfo(child);
        Rect dirty = getViewDirtyRect(child);
        info.offset = left - getPageOffset(info.position);
        child.offsetLeftAndRight(left - child.getLeft());
        dirty.union(getViewDirtyRect(child));
        invalidate(dirty);
    }

    /**
     * Page bounds plus its left shadow and, for position 0 with drawRightShadow, its right shadow;
     * without a left shadow only the page bounds are returned.
     */
    private Rect getViewDirtyRect(View child) {
        Rect result = getViewBounds(child);
        Rect shadow = getLeftShadowBounds(result);
        if(!shadow.isEmpty()) {
            result.union(shadow);
            if(getPositionForView(child) == 0 && drawRightShadow) {
                shadow = getRightShadowBounds(result);
                if(!shadow.isEmpty()) {
                    result.union(shadow);
                }
            }
        }

        return result;
    }

    /**
     * After stacked and upcoming pages are placed, the last adapter page is pulled left by up to
     * edgeOffset when all pages are loaded and the selected page comes before it, easing back to
     * its page offset as the page before it moves toward its anchor. Needs an adapter.
     */
    protected void adjustLastView() {
        layoutPastViews();
        layoutUpcomingViews();

        int adjust = adapter.getCount() - 1;
        int current = adjust - 1;

        if(!isAtStartEdge() && getChildCount() > adjust && selectedPosition < adjust) {
            int overShoot = -edgeOffset;
            int start = 0;
            SlideInfo currentInfo = getInfoAt(current);
            int right = getRightAnchor(current) - getPageOffset(current);
            int slotStart = start;

            // The offset is clamped to 0..right and the compound assignment truncates toward zero;
            // e.g. edgeOffset 40, right 800 and offset 200 give (1 - 0.25) × -40 = -30.
            slotStart += (1 - (float)Math.max(Math.min(currentInfo.offset, right), 0) / (float)right) * overShoot;
            View adjustView = getViewAtIndex(adjust);
            setViewPosition(adjustView, getPageOffset(adjust) + slotStart);
        }
    }

    /**
     * When the selected page has passed its start edge, only the page under it moves, following by
     * a quarter of the overshoot; otherwise every page under the selected one goes back to its
     * page offset.
     */
    protected void layoutUpcomingViews() {
        if(isAtStartEdge()) {
            SlideInfo first = getSlideInfo(getViewAtIndex(getRelativeSelected()));
            int start = getPageOffset(getRelativeSelected());
            
            start += first.offset;
            // percent turns negative once the page's left edge is right of its anchor; e.g. a 1000
            // px view, anchor 930 and left edge 970 give -0.04, and the page under it sits 10 px
            // right of its page offset.
            float percent = (getRightAnchor(getRelativeSelected()) - start) / (float)getWidth();

            int offsetPos = selectedPosition - firstPosition + 1;
            if(offsetPos < getChildCount()) {
                int anchorPos = selectedPosition;
                View offsetView = getViewAtIndex(offsetPos);
                SlideInfo secondInfo = getSlideInfo(offsetView);

                float offset = rightCurve.computeOffset(anchorPos, offsetPos + firstPosition, percent);
                setViewPosition(offsetView, getPageOffset(secondInfo.position) - Math.round(offset * getWidth()));
            }
        } else {
            for(int i = selectedPosition - firstPosition + 1; i < getChildCount(); i++) {
                View child = getViewAtIndex(i);
                setViewPosition(child, getPageOffset(getSlideInfo(child).position));
            }
        }
    }

    /**
     * While the selected page is past its end edge, stacked pages move from their anchors by
     * leftCurve of the selected page's offset as a fraction of the width; otherwise they sit
     * exactly on their anchors.
     */
    protected void layoutPastViews() {
        if(isAtEndEdge()) {
            int offset = getInfoAt(selectedPosition).offset;
            float percent = (float)offset / (float)getWidth();
            for(int i = selectedPosition - firstPosition - 1; i >= 0; i--) {
                int anchorPos = selectedPosition;
                int viewPos = firstPosition + i;
                View view = getViewAtIndex(i);
                SlideInfo info = getSlideInfo(view);
                offset = Math.round(leftCurve.computeOffset(anchorPos, viewPos, percent) * getWidth());
                setViewPosition(view, getRightAnchor(info.position) + offset);
            }
        } else {
            for(int i = selectedPosition - firstPosition - 1; i >= 0; i--) {
                final View view = getViewAtIndex(i);
                setViewPosition(view, getRightAnchor(getSlideInfo(view).position));
            }
        }
    }

    /**
     * Damping applies only when a step pushes further past an edge, moving right past the start
     * edge or left past the end edge; during a settle every step is applied in full.
     */
    private void updateScrollDelta(int delta) {
        scrollDelta = delta;
        if(scroller.isSettling()) {
            applyScrollDelta(delta);
        } else if(scrollDelta < 0 && isAtStartEdge()) {
            applySettleDelta(delta);
        } else if(scrollDelta > 0 && isAtEndEdge()) {
            applySettleDelta(delta);
        } else {
            applyScrollDelta(delta);
        }
    }

    /**
     * Outside the edges both accumulators are reset; at an edge each step adds to rawOffset and
     * smoothOffset becomes scrollScale times it, so damping later resumes from the same place.
     */
    private void applyScrollDelta(int delta) {
        scrollDelta = delta;
        
        if(isEdgeReached()) {
            rawOffset += delta;
            smoothOffset = (int)(scrollScale * rawOffset);
        } else {
            rawOffset = smoothOffset = 0;
        }
    }

    // Past an edge the drag is scaled down so the page lags behind the finger
    private void applySettleDelta(int delta) {
        // An animation or fling, with no finger movement, gets high scroller friction and its step
        // passes undamped; only a finger's step is damped.
        if(!scroller.isMoved()) {
            scroller.setFriction(settleSpeed);
        } else {
            // E.g. with both accumulators at 0, a 12 px step moves the page 2 px, and a further 3
            // px moves it 0, the remainder staying in smoothOffset.
            smoothOffset += delta;
            final int newOffset = (int)(smoothOffset / scrollScale);
            int oldOffset = rawOffset;
            rawOffset += newOffset - oldOffset;
            scrollDelta = newOffset - oldOffset;
        }
    }

    private boolean isEdgeReached() {
        return isAtStartEdge() || isAtEndEdge();
    }

    /**
     * True when the selected page is the last loaded one and its offset exceeds its page offset,
     * or when its left edge lies right of its stack anchor.
     */
    private boolean isAtStartEdge() {
        SlideInfo lastInfo = getInfoAt(getRelativeSelected());
        return (selectedPosition == (firstPosition + getChildCount() - 1)
                    && lastInfo.offset > getPageOffset(lastInfo.position))
                        || lastInfo.offset + getPageOffset(selectedPosition) > getRightAnchor(selectedPosition);
    }

    /**
     * True when the selected page's right edge plus its offset lies left of the stack anchor of
     * the page before it.
     */
    private boolean isAtEndEdge() {
        View selected = getViewAtIndex(getRelativeSelected());
        SlideInfo selectedInfo = getSlideInfo(selected);
        return (selected.getRight() + selectedInfo.offset) < getRightAnchor(selectedPosition - 1);
    }

    public int getPageWidth() {
        return pageWidth;
    }
    /**
     * Only stores the value; layout is not requested, so it takes effect at the next measure or
     * layout.
     */
    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }
    public int getStackOffset() {
        return stackOffset;
    }
    public void setStackOffset(int stackOffset) {
        this.stackOffset = stackOffset;
    }
    public Drawable getLeftShadow() {
        return leftShadow;
    }
    public void setLeftShadow(Drawable leftShadow) {
        this.leftShadow = leftShadow;
    }
    public int getShadowEndWidth() {
        return shadowEndWidth;
    }
    public void setShadowEndWidth(int shadowEndWidth) {
        this.shadowEndWidth = shadowEndWidth;
    }
    public int getShadowStartWidth() {
        return shadowStartWidth;
    }
    public void setShadowStartWidth(int shadowStartWidth) {
        this.shadowStartWidth = shadowStartWidth;
    }
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }
    public PageListener getPageListener() {
        return pageListener;
    }


    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    /**
     * Foreign params are replaced by the fill-parent defaults; none of their values are kept.
     */
    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

}
