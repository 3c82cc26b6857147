/*
 * Lays out a horizontal bar of image-button items separated by thin divider views. Items and
 * dividers are all direct children, in the order item, divider, item as addItem builds them. Each
 * child carries BottomBar.LayoutParams: its isDivider flag picks the child's width, and its
 * measured flag lets onLayout measure children that onMeasure never saw. onMeasure sizes every
 * child with exact specs, then onLayout places them left to right. With three or more items the
 * bar's width is shared equally; with one or two, each item gets a fixed width and the trailing
 * group is pushed to the right edge.
 */
package ru.pelraro.ctrl.bottombar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.my.mail.R;


public class BottomBar extends ViewGroup {

    /**
     * Resource id, will be applied to divider.
     * @see {@link R.styleable#ATTRS}
     */
    private int dividerRes;

    /**
     * Returns the bar's own params type, so children added without params pass checkLayoutParams
     * and count as items, since isDivider starts false.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createLayoutParams();
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyle(context, attrs);
    }

    /**
     * Read params from xml
     */
    private void readStyle(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.ATTRS, 0, 0);

        try {
            // Index 0 is the first attribute of R.styleable.ATTRS, and dividerRes stays 0 when it
            // is absent. Recycling in finally releases the TypedArray even if reading throws.
            dividerRes = ta.getResourceId(0, 0);
        } finally {
            ta.recycle();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no items the bar keeps the size set by super.onMeasure, and no child is measured
        // here.
        if (getItemCount() == 0) {
            return;
        }

        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.action_bar_divider_width);
        // getWidth() is the size from the last layout, not the incoming spec. Example: 480 px
        // wide, three items and a 2 px divider give 480 / 3 - 2 = 158 px per item.
        int width = getWidth() / getItemCount() - dividerWidth;
        int height = getMeasuredHeight();

        for (int i = 0; i < getChildCount(); i++) {
            layoutChild(getChildAt(i), dividerWidth, width, height);
        }
    }

    /**
     * Measures a child as a divider or as an item
     * @param child bottom bar item
     */
    protected void layoutChild(View child, int dividerWidth, int createItemWidth, int createHeight) {
        // Sizes in the child's params are ignored. Both kinds get EXACTLY specs whose height is
        // the bar's height minus top and bottom padding.
        LayoutParams lp = getItemParams(child);
        if (lp.isDivider) {
            child.measure(MeasureSpec.makeMeasureSpec(dividerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(createHeight - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        } else {
            child.measure(MeasureSpec.makeMeasureSpec(createItemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(createHeight - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        // Stops layoutItem from measuring this child again; nothing in this class clears the flag.
        lp.measured = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingLeft = getPaddingLeft();
        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.action_bar_divider_width);

        // Example: 480 px, three items and 2 px dividers give (480 - 2 * 2) / 3 = 158 px, with
        // integer division dropping the remainder. Each layoutItem call returns the x where the
        // next child starts.
        if (getItemCount() > 2) {
            // Items share the width equally
            int width = (getWidth() - (getItemCount() - 1) * dividerWidth) / getItemCount();

            for (int i = 0; i < getChildCount(); i++) {
                paddingLeft = layoutItem(paddingLeft, dividerWidth, width, getChildAt(i));
            }
        } else if (getItemCount() > 0) {
            // The width comes from resources, so unlike the shared case it does not depend on the
            // bar's width.
            int width = getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_width);
            // Fewer than three items: the first two children are placed at the left edge,
            // the remaining ones after an extra divider at the right edge

            //first
            for (int i = 0; i < Math.min(2, getChildCount()); i++) {
                // With two items the children are item, divider, item, so this places the first
                // item and its divider at the left padding.
                paddingLeft = layoutItem(paddingLeft, dividerWidth, width, getChildAt(i));
            }

            // Fewer dividers than items means the extra divider has not been inserted yet; after
            // insertion the counts are equal, so later passes skip this. With two items the
            // children become item, divider, divider, item.
            if (getChildCount() - getItemCount() < getItemCount()) {
                // addViewInLayout adds the child without requesting another layout. The new
                // divider is unmeasured, so layoutItem measures it.
                addViewInLayout(createDivider(), Math.min(2, getChildCount()), createDividerParams());
            }

            // Chosen so that a divider plus one item end at the right padding. For 480 px, no
            // padding, 120 px items and a 2 px divider, x = 358: the divider spans 358 to 360 and
            // the item 360 to 480.
            paddingLeft = getWidth() - getPaddingRight() - width - dividerWidth;

            //other, starting from the right edge
            for (int i = 2; i < getChildCount(); i++) {
                paddingLeft = layoutItem(paddingLeft, dividerWidth, width, getChildAt(i));
            }
        }
    }

    /**
     * Places one child at x = paddingLeft between the vertical paddings and returns the x just
     * past it. A child not yet measured, such as a divider inserted during onLayout, is measured
     * first.
     */
    protected int layoutItem(int paddingLeft, int dividerWidth, int width, View child) {
        LayoutParams lp = getItemParams(child);
        if (!lp.measured) {
            layoutChild(child, dividerWidth, width, getHeight());
        }

        if (!lp.isDivider) {
            child.layout(paddingLeft, getPaddingTop(), paddingLeft + width, getHeight() - getPaddingBottom());
            return paddingLeft + width;
        } else {
            child.layout(paddingLeft, getPaddingTop(), paddingLeft + dividerWidth, getHeight() - getPaddingBottom());
            return paddingLeft + dividerWidth;
        }
    }

    /**
     * Scans every child on each call; dividers never count.
     */
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (!getItemParams(getChildAt(i)).isDivider) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get from view or create new layout params
     */
    private LayoutParams getItemParams(View view) {
        LayoutParams lp;
        // Any child whose params are not this class's type gets fresh default params, which turns
        // it into an item.
        if (view == null || !checkLayoutParams(view.getLayoutParams())) {
            lp = createLayoutParams();
            view.setLayoutParams(lp);
        } else {
            lp = (LayoutParams) view.getLayoutParams();
        }
        return lp;
    }

    protected LayoutParams createLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Setting the params on the child first means getItemParams later reads the same object
        // that carries isDivider.
        child.setLayoutParams(params);
        super.addView(child, params);
    }

    public void addItem(int buttonId, OnClickListener clickListener) {
        // A divider goes before every item except the first, which keeps the alternating order
        // that onLayout and removeItem rely on.
        if (getChildCount() != 0)
            addView(createDivider(), createDividerParams());
        addView(createItemButton(buttonId, clickListener), createItemParams());
        forceLayout();
    }

    private View createDivider() {
        View div = inflate(getContext(), R.layout.top_bar_divider, null);
        div.setBackgroundResource(dividerRes);
        return div;
    }

    private LayoutParams createDividerParams() {
        LayoutParams lp =  new BottomBar.LayoutParams(getResources().getDimensionPixelSize(R.dimen.action_bar_divider_width), ViewGroup.LayoutParams.MATCH_PARENT);
        lp.isDivider = true;
        return lp;
    }

    public void removeItem(int id) {
        final View button = findViewById(id);
        int index = indexOfChild(button);
        // The child just before the button is the divider that addItem put in front of it. At
        // index 0 there is none, so only the button is removed.
        if (index > 0)
            removeViewAt(index - 1);
        removeView(button);

        forceLayout();
    }

    public boolean hasItem(int id) {
        return findViewById(id) != null;
    }

    public void updateItem(int prevId, int nextId, OnClickListener clickListener) {
        // Item ids double as image resource ids (see createItemButton), so nextId also becomes the
        // new icon. An unknown prevId changes nothing.
        ImageButton imageButton = (ImageButton) findViewById(prevId);
        if (imageButton != null) {
            imageButton.setImageResource(nextId);
            imageButton.setOnClickListener(clickListener);
            imageButton.setId(nextId);
            forceLayout();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    public void clearItems() {
        removeAllViews();
    }

    private View createItemButton(int id, OnClickListener clickListener) {
        ImageButton button = (ImageButton) inflate(getContext(), R.layout.bottom_bar_button, null);
        // One int serves both as the view id used by hasItem, removeItem and updateItem, and as
        // the drawable shown.
        button.setId(id);
        button.setImageResource(id);
        button.setOnClickListener(clickListener);
        return button;
    }

    private LayoutParams createItemParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * BottomBar reads and writes both flags directly. Only createDividerParams sets isDivider, and
     * measured is set once layoutChild has measured the child.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private boolean isDivider;
        private boolean measured;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams() {
            super(WRAP_CONTENT, FILL_PARENT);
        }
    }
}
