/*
 * A registration edit text that exposes an error flag as the state_error drawable state and
 * reports its hint as its title.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.registration.ui.RegViewInterface;

public class ErrorEditText extends RegCheckEditText implements RegViewInterface {

    private static final int[] ERROR_STATE_SET = new int[]{R.attr.state_error};

    private boolean error = false;

    public ErrorEditText(Context context) {
        this(context, null);
    }

    public ErrorEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getTitleText() {
        // Needs a hint to be set: with none, getHint returns null and toString throws.
        return this.getHint().toString();
    }

    @Override
    public void setError(boolean enabled) {
        // The refresh rebuilds the drawable state through onCreateDrawableState, so state-list
        // backgrounds switch to their error look.
        this.error = enabled;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // The extra slot holds state_error when it is merged.
        final int[] drawablestate = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawablestate, ERROR_STATE_SET);
        }
        return drawablestate;
    }
}
