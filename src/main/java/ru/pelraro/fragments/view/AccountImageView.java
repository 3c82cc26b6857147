/*
 * Rounded image that tints its picture from its drawable state, adding a custom highlighted state.
 * setHighlighted toggles that state, and each refresh looks up a colour in the tint list read from
 * XML and applies it as an SRC_ATOP filter over the image.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.my.mail.R;


public class AccountImageView extends RoundedImageView {
    private ColorStateList tintColors;
    private boolean highlighted = false;

    public AccountImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public AccountImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountImageView(Context context) {
        this(context, null);
    }

    public void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AccountImageView);
        if (a != null) {
            // Index 0 is the first attribute of the AccountImageView styleable.
            tintColors = a.getColorStateList(0);
            a.recycle();
        }
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            // Refreshing makes onCreateDrawableState run again so the tint is recomputed.
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the highlighted state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[] { R.attr.hightlighted });
        }
        return drawableState;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        // States the list does not match fall back to transparent, and a transparent SRC_ATOP
        // filter leaves the image unchanged.
        int color = tintColors.getColorForState(getDrawableState(), getResources().getColor(android.R.color.transparent));
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }
}
