/*
 * Autocomplete field for the registration form. setError toggles a state_error drawable state, and
 * isCheck hands validation to an ICheckable given through setOnCheck. The field's title is its
 * hint text.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.registration.ui.RegViewInterface;

public class RegCheckEditText extends FontAutoCompleteView implements CheckEditTextInterface, RegViewInterface {

    private static final int[] errorState = new int[] { R.attr.state_error };

    public RegCheckEditText(Context context) {
        this(context, null);
    }

    public RegCheckEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegCheckEditText(Context context, AttributeSet attrs, int defStyle) {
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
        // Refreshes only when the flag actually changes, so repeated identical calls do no extra
        // work.
        if (error != this.error) {
            this.error = error;
            refreshDrawableState();
        }
    }

    private boolean error = false;

    private ICheckable checkable;

    @Override
    public void setOnCheck(ICheckable onCheck) {
        checkable = onCheck;
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public boolean isCheck() {
        // With no checker set, the field reports false.
        return checkable != null ? checkable.onCheck(this) : false;
    }
}
