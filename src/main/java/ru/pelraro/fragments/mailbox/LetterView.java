/*
 * Lays out a one-row-or-wrapping strip of child views: an optional leading view in slot 0, an
 * optional trailing view in slot 1 pinned to the right edge, an optional EditText in slot 2, and
 * any number of content children after them. onMeasure walks a shared LayoutState cursor across
 * the row, shrinking the widest child or wrapping to a new row when a child would overflow. With
 * breakLines set, it hides the rest of the children instead and reports the hidden count to the
 * listener. onLayout repeats the same cursor walk from the sizes and visibility fixed in
 * measuring, so it must run after onMeasure.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "LetterView")
public class LetterView extends ViewGroup {

    private static final Log LOG = Log.forClass(LetterView.class);

    /**
     * Fixed child slots; content children start after these, at index 2 or at 3 once an EditText
     * is added.
     */
    private static final int FIRST_VIEW_INDEX = 0;
    private static final int SECOND_VIEW_INDEX = 1;
    private static final int EDIT_TEXT_INDEX = 2;

    private float horizontalSpacing = 0;
    private float verticalSpacing = 0;
    private float firstViewMargin = 0;
    private float secondViewMargin = 0;
    private boolean hasFirstView = false;
    private boolean hasSecondView = false;
    private boolean breakLines = false;
    private float bubbleWidth = 0;
    private int bubbleHeight;
    private int charCount = 0;
    private int contentStartIndex = EDIT_TEXT_INDEX;
    /**
     * One cursor reused by onMeasure and onLayout, so onLayout reads the availableWidth stored by
     * the latest measure pass.
     */
    private LayoutState layoutState = new LayoutState();
    /**
     * Static, so every instance falls back to the same width when no bubble width can be derived.
     */
    private static float defaultWidth = 100;
    private boolean hasEditText = false;
    private OnCountChangedListener listener;
    /**
     * Starts at 0, so the listener first hears from measureWrapped only once at least one child
     * gets hidden.
     */
    private int lastReportedCount;

    public LetterView(Context context) {
        super(context);
        initBubbleSize(context);
        addPlaceholderViews(context);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initBubbleSize(context);
        addPlaceholderViews(context);
    }

    public LetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initBubbleSize(context);
        addPlaceholderViews(context);
    }

    /**
     * Needs readAttributes to have run first, since only it sets charCount and bubbleWidth. For
     * example, with bubbleHeight 40, text width 28 and paddings of 8 and 8, the width is 40 + 28 +
     * 8 + 8 = 84. A bubbleWidth still 0 after this falls back to defaultWidth.
     */
    private void initBubbleSize(Context context) {
        bubbleHeight = context.getResources().getDimensionPixelSize(R.dimen.bubble_height);
        if (charCount != 0) {
            final float width = measureTextWidth(charCount, context);
            if (width != 0) {
                final float leftPadding = context.getResources().getDimension(R.dimen.bubble_padding_left);
                final float rightPadding = context.getResources().getDimension(R.dimen.bubble_padding_right);
                bubbleWidth = bubbleHeight + width + leftPadding + rightPadding;
            }
        }
        if (bubbleWidth == 0) {
            bubbleWidth = defaultWidth;
        }
    }

    /**
     * Estimates each character as half the text size wide; a text size of 14 with 4 characters
     * gives 14 / 2 * 4 = 28.
     */
    private float measureTextWidth(int charCount, Context context) {
        float textSize = getBubbleTextSize(context);
        return textSize / 2 * charCount;
    }

    private float getBubbleTextSize(Context context) {
        return context.getResources().getDimension(R.dimen.bubble_text_size);
    }

    /**
     * Slots 0 and 1 must exist before addEditText inserts at index 2 and before setFirstView or
     * setSecondView replace them by index. The one-argument constructor skips readAttributes, so
     * only the default bubble sizes apply there.
     */
    public void addPlaceholderViews(Context context) {
        addView(new View(context), FIRST_VIEW_INDEX);
        addView(new View(context), SECOND_VIEW_INDEX);
    }

    public void addEditText(EditText editText) {
        addView(editText, EDIT_TEXT_INDEX);
        hasEditText = true;
        contentStartIndex = EDIT_TEXT_INDEX + 1;
    }

    /**
     * On the first call, the placeholder in slot 0 is removed so firstView takes its index.
     * hasFirstView then makes measure and layout treat slot 0 as a real child.
     */
    public void setFirstView(View firstView) {
        if (!hasFirstView) {
            removeView(getChildAt(FIRST_VIEW_INDEX));
        }
        addView(firstView, FIRST_VIEW_INDEX);
        hasFirstView = true;
    }

    public void setSecondView(View secondView) {
        if (!hasSecondView) {
            removeView(getChildAt(SECOND_VIEW_INDEX));
        }
        // Explicit WRAP_CONTENT params are given so the trailing view sizes to its content.
        addView(secondView, SECOND_VIEW_INDEX, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        hasSecondView = true;
    }

    public void setViews(View firstView, View secondView) {
        setFirstView(firstView);
        setSecondView(secondView);
    }

    public int getContentStartIndex() {
        return contentStartIndex;
    }

    /**
     * Counts only children after the fixed slots and the EditText, if one is present.
     */
    public int getContentCount() {
        return getChildCount() - contentStartIndex;
    }

    /**
     * A raw UNSPECIFIED value is a valid spec of size 0, so the child reports its natural size.
     */
    private ChildSize measureChild(int index) {
        View child = getChildAt(index);
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return new ChildSize(child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode, and it is also the width set on this
        // view.
        layoutState.availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        layoutState.cursorY = getPaddingTop();
        layoutState.cursorX = getPaddingLeft();
        layoutState.rightInset = getPaddingRight();
        layoutState.rowHeight = 0;

        if (hasFirstView) {
            final ChildSize firstChild = measureChild(FIRST_VIEW_INDEX);

            layoutState.rowHeight = firstChild.height;
            // The leading view sits at the left, so it advances cursorX.
            layoutState.cursorX += (int) (firstChild.width + firstViewMargin);
        }

        if (hasSecondView) {
            final ChildSize secondChild = measureChild(SECOND_VIEW_INDEX);

            if (secondChild.height > layoutState.rowHeight) {
                layoutState.rowHeight = secondChild.height;
            }

            // The trailing view is pinned right, so it grows rightInset and narrows the space left
            // for content.
            layoutState.rightInset += (int) (secondChild.width + secondViewMargin);

        }

        // Content is measured before the EditText, so the EditText lands after the last content
        // child, on its row or on a new one.
        measureWrapped();
        measureEditText();

        // The height is where the last row starts plus that row's height plus bottom padding.
        setMeasuredDimension(layoutState.availableWidth, layoutState.cursorY + layoutState.rowHeight + getPaddingBottom());
    }

    private void measureEditText() {
        if (hasEditText) {
            View editText = getChildAt(EDIT_TEXT_INDEX);
            // The height is forced to exactly bubbleHeight, and the width is left free.
            editText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(bubbleHeight, MeasureSpec.EXACTLY));
            if (editText.getMeasuredHeight() > layoutState.rowHeight) {
                layoutState.rowHeight = editText.getMeasuredHeight();
            }
            // With breakLines set, the EditText never wraps and just advances cursorX.
            if (wouldOverflow(editText) && !breakLines) {
                layoutState.cursorY += editText.getMeasuredHeight() + verticalSpacing;
                layoutState.cursorX = getPaddingLeft();
            } else {
                layoutState.cursorX += editText.getMeasuredWidth();
            }
        }
    }

    /**
     * Walks the content children, tracking the index of the first child on the current row so that
     * an overflow can shrink the widest child of that row. Example: availableWidth 300, cursorX
     * 150, rightInset 40, a child 120 wide overflows (150 + 120 + 40 > 300). spaceToTruncate is
     * -30. With bubbleWidth 100, a widest child wider than 110 is remeasured at its width minus
     * 10, the overflow amount. Otherwise the child wraps to a new row, or with breakLines it and
     * every later child are hidden.
     */
    private void measureWrapped() {
        int firstChildIndex = contentStartIndex;
        int hiddenCount = 0;

        for (int i = contentStartIndex; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // Children hidden by an earlier pass are made visible again so each pass starts from
            // all of them.
            child.setVisibility(VISIBLE);

            if (wouldOverflow(child)) {
                int widestIndex = findWidestChild(firstChildIndex, i);
                View widestChild = getChildAt(widestIndex);

                // Negative when the overflow comes only from rightInset.
                int spaceToTruncate = layoutState.cursorX + child.getMeasuredWidth() - layoutState.availableWidth;

                if (widestChild.getMeasuredWidth() > spaceToTruncate + bubbleWidth + layoutState.rightInset) {
                    int maxWidth = widestChild.getMeasuredWidth() - (layoutState.cursorX
                            + child.getMeasuredWidth() - layoutState.availableWidth
                            + layoutState.rightInset);
                    int height = widestChild.getMeasuredHeight();
                    widestChild.measure(
                            MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    if (breakLines) {
                        hiddenCount = hideChildrenFrom(i + 1);
                        // In break-lines mode, only children after the shrunk one are hidden, and
                        // the walk stops.
                        break;
                    }
                    // Vertical spacing is added except after the last child when no EditText
                    // follows.
                    layoutState.cursorY += child.getMeasuredHeight() + (i == getChildCount() - 1 && !hasEditText ? 0 : verticalSpacing);
                    layoutState.rowHeight = 0;
                    layoutState.cursorX = getPaddingLeft();
                    layoutState.rightInset = getPaddingRight();
                    // The shrunk child stays on the finished row; the next row begins after it.
                    firstChildIndex = i + 1;
                } else {
                    if (breakLines) {
                        hiddenCount = hideChildrenFrom(i);
                        break;
                    }
                    layoutState.cursorY += child.getMeasuredHeight() + verticalSpacing;
                    layoutState.rowHeight = child.getMeasuredHeight();
                    // The overflowing child opens the new row, so the cursor is already past it.
                    layoutState.cursorX = getPaddingLeft() + child.getMeasuredWidth() + (int) horizontalSpacing;
                    layoutState.rightInset = getPaddingRight();
                    firstChildIndex = i;
                }
            } else {
                layoutState.cursorX += child.getMeasuredWidth() + horizontalSpacing;
                layoutState.rowHeight = Math.max(layoutState.rowHeight, child.getMeasuredHeight());
            }

        }

        // The listener fires only on a change, including a drop back to 0 when nothing is hidden.
        if (listener != null && hiddenCount != lastReportedCount) {
            lastReportedCount = hiddenCount;
            listener.onCountChanged(lastReportedCount);
        }
    }

    private int hideChildrenFrom(int firstChildIndex) {
        int hiddenCount = 0;
        for (int j = firstChildIndex; j < getChildCount(); j++) {
            getChildAt(j).setVisibility(GONE);
            hiddenCount++;
        }
        return hiddenCount;
    }

    /**
     * True when the child, placed at cursorX, would reach into the right inset or past the
     * available width.
     */
    private boolean wouldOverflow(View child) {
        return layoutState.cursorX + child.getMeasuredWidth() + layoutState.rightInset > layoutState.availableWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutState.cursorY = getPaddingTop();
        layoutState.cursorX = getPaddingLeft();
        layoutState.rightInset = getPaddingRight();
        // Computed before the cursor walk and used to centre slots 0 and 1 vertically; rowHeight
        // 48 and a child 24 tall give a top offset of 12.
        int rowHeight = getRowHeight();
        if (hasFirstView) {
            final View firstView = getChildAt(FIRST_VIEW_INDEX);
            firstView.layout(
                    layoutState.cursorX,
                    layoutState.cursorY + (rowHeight - firstView.getMeasuredHeight()) / 2,
                    layoutState.cursorX + firstView.getMeasuredWidth(),
                    layoutState.cursorY + (firstView.getMeasuredHeight() + rowHeight) / 2);
            layoutState.cursorX += (int) (firstView.getMeasuredWidth() + firstViewMargin);
        }

        // The trailing view's right edge is availableWidth minus the right padding, since
        // rightInset still holds only the padding here.
        View secondView = getChildAt(SECOND_VIEW_INDEX);
        if (hasSecondView) {
            secondView.layout(
                    layoutState.availableWidth - secondView.getMeasuredWidth() - layoutState.rightInset,
                    layoutState.cursorY + (rowHeight - secondView.getMeasuredHeight()) / 2,
                    layoutState.availableWidth - layoutState.rightInset,
                    layoutState.cursorY + (rowHeight + secondView.getMeasuredHeight()) / 2);
            layoutState.rightInset += (int) (secondView.getMeasuredWidth() + secondViewMargin);
        }

        layoutExtraChildren();
        layoutEditText();
    }

    /**
     * Places content children using the widths fixed in measureWrapped, including any shrunk
     * width, and skips those left GONE.
     */
    private void layoutExtraChildren() {
        for (int i = contentStartIndex; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (wouldOverflow(child)) {
                layoutState.cursorY += child.getMeasuredHeight() + verticalSpacing;
                layoutState.cursorX = getPaddingLeft();
                layoutState.rightInset = getPaddingRight();
            }
            child.layout(
                    layoutState.cursorX,
                    layoutState.cursorY,
                    layoutState.cursorX + child.getMeasuredWidth(),
                    layoutState.cursorY + child.getMeasuredHeight());
            layoutState.cursorX += child.getMeasuredWidth() + horizontalSpacing;
        }
    }

    private void layoutEditText() {
        if (hasEditText) {
            View editText = getChildAt(EDIT_TEXT_INDEX);
            if (wouldOverflow(editText) && !breakLines) {
                layoutState.cursorY += editText.getMeasuredHeight() + verticalSpacing;
                layoutState.cursorX = getPaddingLeft();
                layoutState.rightInset = getPaddingRight();
            }
            // The right edge stretches to availableWidth - rightInset, so the EditText fills the
            // rest of its row rather than its measured width.
            editText.layout(layoutState.cursorX,
                    layoutState.cursorY,
                    layoutState.availableWidth - layoutState.rightInset,
                    layoutState.cursorY + editText.getMeasuredHeight());
            layoutState.cursorX += editText.getMeasuredWidth() + horizontalSpacing;
        }
    }

    /**
     * Scans children from index 0, keeping the tallest height seen. It stops at the first child
     * that would push the running width plus reservedSpace past the measured width, yet that
     * child's height has already been counted.
     */
    public int getRowHeight() {
        int childMaxHeight = 0;
        int containerWidth = getMeasuredWidth();
        int reservedSpace = 0;
        if (hasSecondView) {
            reservedSpace += getChildAt(SECOND_VIEW_INDEX).getMeasuredHeight();
        }

        int connectorsRowLength = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            if (childMaxHeight < childHeight) {
                childMaxHeight = childHeight;
            }

           if (connectorsRowLength + childWidth + reservedSpace > containerWidth) {
               break;
           } else {
               connectorsRowLength += childWidth + horizontalSpacing;
           }
        }
        return childMaxHeight;
    }

    /**
     * The range is inclusive at both ends, and on equal widths the lower index wins because the
     * comparison is strict.
     */
    public int findWidestChild(int from, int to) {
        int widestIndex = from;
        for (int j = from; j <= to; j++) {
            if (getChildAt(j).getMeasuredWidth() > getChildAt(widestIndex).getMeasuredWidth()) {
                widestIndex = j;
            }
        }
        return widestIndex;
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                R.styleable.LetterView);
        int attrCount = attrArray.getIndexCount();
        // Each recognised styleable index sets one field, and other indices are skipped; recycle
        // must follow the loop.
        for (int i = 0; i < attrCount; i++) {
            int attr = attrArray.getIndex(i);
            switch (attr) {
                case 1:
                    horizontalSpacing = attrArray.getDimension(attr, 0);
                    break;
                case 2:
                    verticalSpacing = attrArray.getDimension(attr, 0);
                    break;
                case 5:
                    firstViewMargin = attrArray.getDimension(attr, 0);
                    break;
                case 6:
                    secondViewMargin = attrArray.getDimension(attr, 0);
                    break;
                case 0:
                    breakLines = attrArray.getBoolean(attr, false);
                    break;
                case 3:
                    bubbleWidth = attrArray.getDimension(attr, 0);
                    break;
                case 4:
                    charCount = attrArray.getInt(attr, 0);
                    break;
                default:
                    break;
            }
        }
        attrArray.recycle();
    }

    /**
     * Takes effect on the next measure pass and does not request one itself.
     */
    public void setBreakLines(boolean breakLines) {
        this.breakLines = breakLines;
    }

    public void setCountChangedListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    public interface OnCountChangedListener {
        void onCountChanged(int newCount);
    }

    /**
     * The cursor state of one measure or layout pass; rightInset grows as right-pinned space is
     * reserved.
     */
    private static class LayoutState {
        private int cursorY;
        private int rowHeight;
        private int cursorX = 0;
        private int availableWidth;
        private int rightInset = 0;
    }

    private static class ChildSize {
        private final int width;
        private final int height;

        private ChildSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
