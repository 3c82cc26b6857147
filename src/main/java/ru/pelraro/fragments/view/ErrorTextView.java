/*
 * A font text view whose setError flag adds state_error to the drawable state, so state-list
 * backgrounds or text colors can show an error look.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

public class ErrorTextView extends FontTextView {

    private static final int[] ERROR_STATE_SET = new int[]{R.attr.state_error};

    private boolean error = false;

    public ErrorTextView(Context context) {
        this(context, null);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setError(boolean enabled) {
        // refreshDrawableState calls onCreateDrawableState again, which merges or leaves out the
        // error state.
        this.error = enabled;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // One slot is reserved for the merged state_error.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }
        return drawableState;
    }
}
