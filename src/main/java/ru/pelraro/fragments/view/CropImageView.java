/*
 * An image view that places its drawable through a matrix from createScaleMatrix, which scales the
 * image to cover the whole view and centers it, optionally zoomed by a factor. The factor, and
 * whether it applies, come from the CropImageView styleable; the zoom defaults to the settings'
 * default image scale. The matrix is rebuilt when layout sets the frame, and when a drawable is
 * set on a view that is already measured. Either order of layout and image loading therefore
 * produces a placement.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.bitmapfun.upgrade.RecyclingImageView;

@Log.LogConfig(level = Log.Level.D, tag = "CropImageView")
public class CropImageView extends RecyclingImageView {

    private final static Log LOG = Log.forClass(CropImageView.class);

    private boolean scaleEnabled = false;
    private float scale = 1f;

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.MATRIX);
        readAttributes(attrs);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.Mail_Theme);
    }

    public CropImageView(Context context) {
        this(context, null);
    }

    private void readAttributes(AttributeSet attr){
        TypedArray a = null;
        try {
            a = getContext().getTheme().obtainStyledAttributes(attr,
                    R.styleable.CropImageView, 0, 0);
            // Index 0 turns zooming on; index 1 gives the zoom factor, which is used only while
            // zooming is on.
            scaleEnabled = a.getBoolean(0, false);
            scale = a.getFloat(1, BaseSettingsActivity.getDefaultImageScale(getContext()));
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
        // A relayout runs setFrame again, which rebuilds the matrix with or without the zoom.
        requestLayout();
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /**
     * The new factor takes effect at the next setFrame or setImageDrawable, because nothing is
     * recomputed here.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return this.scale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before the first measure the size is zero, so setFrame builds the matrix later instead.
        if (getDrawable() != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            int drawableWidth = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable() == null ? 0 : getDrawable()
                    .getIntrinsicHeight();
            setImageMatrix(createScaleMatrix(getMeasuredWidth(), getMeasuredHeight(),
                    drawableWidth, drawableHeight, scaleEnabled ? scale : 1f));
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so the matrix for the new size is in place when layout
        // completes; r-l and b-t are the new width and height.
        setImageMatrix(createScaleMatrix(r-l, b-t, getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth(),
                getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight(),
                scaleEnabled ? scale : 1f));
        return super.setFrame(l, t, r, b);
    }

    /**
     * Builds a center-crop matrix: the drawable is scaled uniformly to cover a view enlarged by
     * scale, then centered in the real view. Take a 100x50 view, a 200x200 drawable and scale 1:
     * the view is wider, so the factor is 100/200=0.5, the mapped size is 100x100 and the shift is
     * (0,-25). With scale 2 the factor is 1 and the shift is (-50,-75). Any zero or negative size
     * returns the identity matrix.
     */
    public static Matrix createScaleMatrix(int width, int height,
                                           int drawableWidth, int drawableHeight,
                                           float scale) {

        final android.graphics.Matrix matrix = new android.graphics.Matrix();

        float viewWidth = width * scale;
        float viewHeight = height * scale;

        if (viewWidth > 0 && drawableWidth > 0 && viewHeight > 0 && drawableHeight > 0) {
            RectF d = new RectF(0, 0, drawableWidth, drawableHeight);
            float scaleX;
            float scaleY;

            final float viewHW = viewWidth / viewHeight;
            final float drawableHW = (float) drawableWidth / (float) drawableHeight;

            // Matching the side where the view is relatively larger makes the other side overflow
            // rather than leave gaps.
            if (viewHW >= drawableHW) {
                scaleX = scaleY = viewWidth / (float) drawableWidth;
            } else {
                scaleX = scaleY = viewHeight / (float) drawableHeight;
            }

            matrix.postScale(scaleX, scaleY);
            // Maps the drawable rectangle through the scale to get its displayed size, which the
            // centering below needs.
            matrix.mapRect(d);
            matrix.postTranslate((width - d.width()) / 2F, (height - d.height()) / 2F);
        }

        return matrix;
    }
}
