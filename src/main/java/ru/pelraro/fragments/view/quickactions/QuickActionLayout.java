/*
 * Lays out a row's quick-action buttons from right to left and reveals them as offset grows, where
 * offset is the width currently uncovered. updateChildren adds views from the data source's
 * recycler until the children cover offset, and returns trailing views to the recycler once they
 * are wholly hidden. Children are measured at itemWidth, and any spare width is spread across them
 * during layout. Each child fades in by how much of it the offset uncovers, using view alpha from
 * API 11 and an alpha layer before that. Clicking a child closes the parent QuickActionView and
 * then runs the action stored in the child's tag.
 */
package ru.pelraro.fragments.view.quickactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.Log;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;

@Log.LogConfig(level = Log.Level.V, tag = "QuickActionLayout")
public class QuickActionLayout extends ViewGroup {
    private static final Log LOG = Log.forClass(QuickActionLayout.class);
    private QuickAction dataSource;

    /**
     * Revealed width in pixels, set through setOffset and rebuildChildren; onLayout uses a local
     * of the same name for a different value.
     */
    private int offset;
    private int maxWidth;
    private int itemWidth;
    private boolean measured;

    public QuickActionLayout(Context context) {
        this(context, null);
    }

    public QuickActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The group draws nothing of its own; children still go through drawChild, where their
        // alpha is set.
        setWillNotDraw(true);
    }

    public void setDataSource(QuickAction dataSource) {
        this.dataSource = dataSource;
    }

    void updateChildren() {
        if (offset == 0 && getChildrenWidth() == 0) {
            return;
        }
        // Uncovered width minus the children's width; with no children it is 0, so the adding
        // branch runs.
        final int left = getChildCount() == 0 ? 0 : offset - getChildrenWidth();
        // Example: widths 100, 100, 100 and offset 120 give left -180, so the last child is wholly
        // hidden; needMoreView starts at 80, the last view is removed, and 80 - 100 = -20 ends the
        // loop, leaving 200 px of children.
        if (left < 0 && Math.abs(left) >= getChildAt(getChildCount() - 1).getMeasuredWidth()) {
            int needMoreView = Math.abs(left) - getChildAt(getChildCount() - 1).getMeasuredWidth();
            while (needMoreView >= 0) {
                removeItemView(getChildCount() - 1);
                if (getChildCount() != 0) {
                    needMoreView -= getChildAt(getChildCount() - 1).getMeasuredWidth();
                } else {
                    needMoreView = -1;
                }
            }
            requestLayout();
        } else if (left >= 0) {
            int widthLeft = left;
            // Adds views until they cover offset or the actions run out: offset 250 with 200 px
            // shown adds one 100 px view, then widthLeft is -50 and the loop stops.
            while (widthLeft >= 0 && dataSource.getActionCount() > getChildCount()) {
                addItemView(getChildCount());
                widthLeft = offset - getChildrenWidth();
            }
            requestLayout();
        }
        invalidate();
    }

    private void addItemView(int index) {
        final View child = dataSource.getListCallback().obtain();
        dataSource.bindAction(child, index);
        attachClickListener(child);
        // A view that was never measured is measured with unspecified specs so that
        // getChildrenWidth counts it at once, before the next layout pass.
        if (child.getMeasuredWidth() == 0) {
            child.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
        }
        addView(child);
    }

    private void removeItemView(int index) {
        final View child = getChildAt(index);
        removeView(child);
        // The view goes back to the recycler only after removal, so a pooled view has no parent.
        dataSource.getListCallback().recycle(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every child gets exactly itemWidth, which replaces any width set in addItemView.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        int sum = 0;
        for (int i = 0; i < getChildCount(); i++) {
            sum += getChildAt(i).getMeasuredWidth();
        }
        // An exact spec takes its size, an at-most spec caps the sum, and an unspecified spec
        // keeps the sum.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST && sum > widthSize) {
            sum = widthSize;
        }
        setMeasuredDimension(sum, height);
        // Set after the first measure pass and never reset.
        measured = true;
    }

    private void attachClickListener(final View child) {
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuickActionView) getParent()).animateClose();
                ((MailsAbstractFragment.BottomAction) child.getTag()).onClick(child);
            }
        });
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        final int height = bottom - top;
        // Unlike the field, this is the spare width between the given bounds and the measured
        // width.
        final int offset = width - getMeasuredWidth();
        for (int i = 0; i < getChildCount(); ++i) {
            width = layoutChild(0, height, offset, width, i);
        }
    }

    private int layoutChild(int top, int height, int offset, int width, int index) {
        final View child = getChildAt(index);
        // Spreads the spare width over the children, the first child shifted least: width 300,
        // measured 200 and two 100 px children put child 0 at 150 to 250 and child 1 at 0 to 100.
        final int partialOffset = (index + 1) * offset / getChildCount();
        child.layout(width - child.getMeasuredWidth() - partialOffset, top,
                width - partialOffset, height);
        // The next child is placed to the left of this child's unshifted slot.
        return width - child.getMeasuredWidth();
    }

    public void setOffset(float offset) {
        this.offset = (int) offset;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Alpha is the uncovered part of the child's span relative to its right edge: with
        // measured width 200 and offset 100 it is 0.5 for a child ending at 200 and 0 for one
        // ending at 100.
        final float alpha = ((float) offset - (getMeasuredWidth() - child.getRight())) / child.getRight();
        return Build.VERSION.SDK_INT >= 11 ?
                drawChildWithAlpha(canvas, child, drawingTime, alpha) :
                drawChildWithLayer(canvas, child, drawingTime, alpha);
    }

    @SuppressLint("NewApi")
    private boolean drawChildWithAlpha(Canvas canvas, View child, long drawingTime, float alpha) {
        child.setAlpha(alpha);
        return super.drawChild(canvas, child, drawingTime);
    }

    private boolean drawChildWithLayer(Canvas canvas, View child, long drawingTime, float alpha) {
        int saveCount = 0;
        int iAlpha = 0;
        // The layer path clamps alpha to the range 0 to 1 before scaling it to 0 to 255.
        if (alpha < 0) {
            iAlpha = 0;
        } else if (alpha > 1) {
            iAlpha = 255;
        } else {
            iAlpha = (int) (alpha * 255);
        }
        saveCount = canvas.saveLayerAlpha(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
                iAlpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        boolean more = super.drawChild(canvas, child, drawingTime);
        // Restoring the saved count composites the child's drawing at that alpha.
        canvas.restoreToCount(saveCount);
        return more;
    }


    private int getChildrenWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void rebuildChildren() {
        // Adds one view per action after any existing children, then treats the whole measured
        // width as revealed.
        for (int i = 0; i < dataSource.getActionCount(); i++) {
            addItemView(i);
        }
        offset = getMeasuredWidth();
    }

    public boolean isMeasured() {
        return measured;
    }
}
