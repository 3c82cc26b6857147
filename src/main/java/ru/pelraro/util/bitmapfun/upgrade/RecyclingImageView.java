package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tells reference-counted drawables when they start and stop being shown, so they can recycle
 * their bitmaps once unused.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Read before the super call, which replaces it.
        final Drawable previous = getDrawable();
        // The new drawable is marked shown before the old one is marked hidden, so setting the
        // same drawable again never drops it to zero displays in between.
        super.setImageDrawable(drawable);
        markDisplayed(drawable, true);
        markDisplayed(previous, false);
    }

    /**
     * Null and drawables that are not ReferenceCountable are ignored.
     */
    private static void markDisplayed(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof ReferenceCountable) {
            ((ReferenceCountable) drawable).markDisplayed(isDisplayed);
        }
    }
}
