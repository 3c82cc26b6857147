/*
 * Image view that wraps every bitmap-backed image in a RoundedDrawable using the view's corner
 * radius and border inset. The image matrix is kept in that drawable's shader instead of the
 * ImageView. The radius comes from an attribute, or from the view width when the attribute is
 * absent, and is applied again whenever the frame changes. Getting and setting the image matrix is
 * routed to the RoundedDrawable when one is shown.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.my.mail.R;
import ru.pelraro.util.bitmapfun.upgrade.CountingBitmapDrawable;
import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;

public class RoundedImageView extends FramedImageView {

    /**
     * Holds NO_RADIUS when no radius attribute was given, which tells getCornerRadius to use the
     * view width.
     */
    private float cornerRadius = 0.0f;
    private int borderInset = 0;

    /**
     * Marker value meaning no fixed corner radius was given.
     */
    public static final int NO_RADIUS = -1;

    public RoundedImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        readAttributes(attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context) {
        this(context, null);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            Resources.Theme theme;

            theme = getContext().getTheme();
            a = theme.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
            // Index 1 is the radius, defaulting to NO_RADIUS. Index 2 is the inset in whole
            // pixels, defaulting to 2.
            cornerRadius = a.getDimension(1, NO_RADIUS);
            borderInset = a.getDimensionPixelOffset(2, 2);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Before layout the width can be 0, so a width-based radius may start at 0. setFrame
        // replaces it once the view has a size.
        applyDrawable(new RoundedDrawable(bm, getCornerRadius(), borderInset));
    }

    @Override
    public void setImageResource(int resId) {
        // Resources that do not decode to a bitmap give null and take the normal ImageView path.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        if (bm != null) {
            applyDrawable(new RoundedDrawable(bm, getCornerRadius(), borderInset));
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only bitmap-backed drawables are wrapped; a BitmapDrawable whose bitmap is null, and any
        // other drawable, are shown unchanged. CountingBitmapDrawable and AsyncDrawable are tested
        // first so their hooks are kept through the matching RoundedDrawable constructor.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null) {
                super.setImageDrawable(drawable);
            } else if (drawable instanceof CountingBitmapDrawable) {
                applyDrawable(new RoundedDrawable((CountingBitmapDrawable) drawable, getCornerRadius(), borderInset));
            } else if (drawable instanceof ImageWorker.AsyncDrawable) {
                applyDrawable(new RoundedDrawable((ImageWorker.AsyncDrawable) drawable, getCornerRadius(), borderInset));
            } else {
                applyDrawable(new RoundedDrawable(((BitmapDrawable) drawable).getBitmap(), getCornerRadius(), borderInset));
            }
        } else {
            super.setImageDrawable(drawable);
        }
    }

    void applyDrawable(RoundedDrawable roundedDrawable) {
        // getImageMatrix here still refers to the drawable being replaced, so the new drawable
        // inherits whatever matrix is in use. The matrix must be applied before the drawable is
        // set.
        roundedDrawable.applyMatrix(getImageMatrix());
        super.setImageDrawable(roundedDrawable);
    }

    @Override
    public void draw(Canvas canvas) {
        if (getDrawable() instanceof RoundedDrawable) {
            // The bounds are reset to the full view before each draw, so the drawable covers the
            // view and only its own inset shrinks the painted area.
            getDrawable().setBounds(0, 0, getWidth(), getHeight());
        }
        super.draw(canvas);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // On a size or position change the radius is applied again, so a width-based radius
        // follows the new width. Example: with no radius attribute and a width of 120, the radius
        // becomes 120.
        if (changed) {
            Drawable drawable = getDrawable();
            if (drawable instanceof RoundedDrawable) {
                ((RoundedDrawable) drawable).setRadius(getCornerRadius());
            }
        }
        return changed;
    }

    @Override
    public void setImageMatrix(Matrix m) {
        Drawable drawable = getDrawable();
        // The matrix goes to the drawable's shader, and the ImageView's own matrix is left as it
        // was.
        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable).applyMatrix(m);
        } else {
            super.setImageMatrix(m);
        }
    }

    @Override
    public Matrix getImageMatrix() {
        return getDrawable() instanceof RoundedDrawable ? ((RoundedDrawable) getDrawable()).getLocalMatrix() : super.getImageMatrix();
    }

    float getCornerRadius() {
        // Example: an attribute of 8dp at density 2 gives 16 px; with no attribute the result is
        // getWidth().
        return cornerRadius == NO_RADIUS ? getWidth() : cornerRadius;
    }
}
