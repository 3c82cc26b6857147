/*
 * A RelativeLayout that keeps a checked flag and paints one drawable over its children, inside the
 * padding. The drawable comes from index 0 of the CheckBox styleable. Changing the flag through
 * setChecked, toggle or a click refreshes the drawable state, which adds state_checked, passes it
 * to the drawable and invalidates, and then tells the listener. The animated variants set
 * animationEndTime before changing state, so jumpDrawablesToCurrentState lets the drawable's
 * transition run for 200 ms instead of snapping it to the final state.
 */
package ru.pelraro.fragments.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import ru.pelraro.Log;
import com.my.mail.R;

@Log.LogConfig(level = Log.Level.D, tag = "CheckedViewWrapper")
public class CheckedViewWrapper extends RelativeLayout implements Checkable {

    private final static Log LOG = Log.forClass(CheckedViewWrapper.class);

    /**
     * Merged into the drawable state while checked, so a state-list drawable can pick its checked
     * image.
     */
    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Milliseconds during which jumpDrawablesToCurrentState leaves the drawable's transition
     * running after an animated change.
     */
    private final static int ANIMATION_DURATION = 200;

    /**
     * Starts unchecked, so the first setChecked(true) is a real change and notifies the listener.
     */
    private boolean checked = false;
    private Drawable drawable;
    /**
     * Time on the AnimationUtils clock before which the drawable is not jumped; it stays zero
     * until an animated call sets it.
     */
    private long animationEndTime;
    /**
     * True only while the listener runs, so a setChecked made from inside the listener updates the
     * state without a nested notification.
     */
    private boolean notifyingListener;
    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckedViewWrapper(Context context) {
        this(context, null);
    }

    public CheckedViewWrapper(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public CheckedViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckBox, 0, 0);
        try {
            drawable = a.getDrawable(0);
            if (drawable != null) {
                // A ViewGroup skips its own drawing by default; clearing that lets the wrapper
                // take the full draw pass when it has a drawable to paint.
                setWillNotDraw(false);
                // With the callback set and verifyDrawable accepting this drawable, the drawable's
                // invalidations and transition frames redraw this view.
                drawable.setCallback(this);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Sets the button state
     * @param checked True if checked
     */
    @Override
    public void setChecked(boolean checked) {
        // An equal value returns at once, so repeated calls neither refresh the state nor notify
        // the listener.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();

            if (!notifyingListener) {
                notifyingListener = true;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChange(this.checked, this);
                }
                notifyingListener = false;
            }
        }
    }

    /**
     * Sets the button state
     * @param checked True if checked
     * @param animate True to show change animation
     */
    public void setCheckedWithAnimation(boolean checked, boolean animate) {
        // With animate false the end time is now, so a pending jump happens immediately.
        animationEndTime = AnimationUtils.currentAnimationTimeMillis() +
                (animate ? ANIMATION_DURATION : 0);
        if (animate) {
            // Flipping the field first makes setChecked see a change, so with animate true the
            // state is refreshed and the listener notified even when the view already had this
            // value. With false, an unchanged value is ignored.
            this.checked = !checked;
        }
        setChecked(checked);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick lets a click listener read the new state.
        toggle();
        return super.performClick();
    }

    /**
     * Toggles the button state
     * @param animate True to show change animation
     */
    public void toggleWithAnimation(boolean animate) {
        animationEndTime = AnimationUtils.currentAnimationTimeMillis() +
                (animate ? ANIMATION_DURATION : 0);
        toggle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children places the drawable on top of them, bounded by the padding.
        super.dispatchDraw(canvas);
        if (drawable != null) {
            drawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            android.util.Log.d("ViewCheckWrapper", "onDraw");
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so state_checked can be merged without growing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (drawable != null){
            drawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == drawable;
    }

    @TargetApi(11)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // While the current time is before animationEndTime the drawable keeps its transition. For
        // example, after toggleWithAnimation(true) at time t, jumps are ignored until t+200.
        if (AnimationUtils.currentAnimationTimeMillis() >= animationEndTime &&
                drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    /**
     * Sets the onCheckedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    /**
     * OnCheckedChangeListener class to be notified when checked state is changed.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the wrapped view has changed.
         *
         * @param isChecked The new checked state of wrappedView.
         * @param wrapperView The view which state has changed.
         */
        void onCheckedChange(boolean isChecked, View wrapperView);
    }
}
