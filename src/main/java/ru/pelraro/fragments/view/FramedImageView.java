/*
 * A crop image view that paints an optional frame drawable over the image after the normal image
 * drawing. The frame comes from the first FramedImageView attribute, and framing is on when a
 * frame is present. The frame is bounded by the padding and given the view's drawable state, so a
 * state-list frame can change with pressed or selected states.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.my.mail.R;

public class FramedImageView extends CropImageView {

    private boolean framed;
    private Drawable frame;

    public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context) {
        this(context, null);
    }

    private void readAttributes(AttributeSet attr){
        TypedArray a = null;
        try {
            a = getContext().getTheme().obtainStyledAttributes(attr,
                    R.styleable.FramedImageView,
                    0, 0);
            frame = a.getDrawable(0);
            // Framing starts on only when a frame was supplied; setFrameDrawable later leaves this
            // flag unchanged.
            framed = frame != null;
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Content is drawn first and the frame second, so the frame lies on top of the image.
        drawContent(canvas);
        drawFrame(canvas);
    }

    protected void drawContent(Canvas canvas){
        super.onDraw(canvas);
    }

    protected void drawFrame(Canvas canvas){
        if (framed && frame != null){
            frame.setBounds(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getWidth()-getPaddingRight(),
                    getHeight()-getPaddingBottom()
            );
            frame.setState(getDrawableState());
            frame.draw(canvas);
        }
    }

    public boolean isFramed() {
        return framed;
    }

    public void setFramed(boolean framed) {
        // Neither setter invalidates, so the change shows at the next redraw.
        this.framed = framed;
    }

    public void setFrameDrawable(Drawable drawable){
        this.frame = drawable;
    }
}
