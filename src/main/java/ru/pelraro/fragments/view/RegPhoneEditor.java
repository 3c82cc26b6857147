/*
 * Phone input for the registration form. setError sets an error flag that is merged into the
 * drawable state as state_error. The field's title is its hint text.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.registration.ui.PhoneEditor;
import ru.pelraro.registration.ui.RegViewInterface;

public class RegPhoneEditor extends PhoneEditor implements RegViewInterface {

    private static final int[] errorState = new int[] { R.attr.state_error };

    public RegPhoneEditor(Context context) {
        this(context, null);
    }

    public RegPhoneEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegPhoneEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getTitleText() {
        // The title comes from the hint, so a hint must be set before this is called.
        return getHint().toString();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the error state before it is merged in.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(state, errorState);
        }
        return state;
    }

    @Override
    public void setError(boolean error) {
        // Refreshes the drawable state on every call, even when the value has not changed.
        this.error = error;
        refreshDrawableState();
    }

    private boolean error = false;
}
