/*
 * An edit text that starts in a default state, exposed as the default_value drawable state. It
 * leaves that state at the first text change made while its watcher is attached. setDefaultText
 * fills the field with the watcher detached, so placing the default text keeps the default state.
 * Once the text is edited the state does not return, and later setDefaultText calls do nothing.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.my.mail.R;

public class DefaultValueEditText extends FontEditText {

    private boolean showingDefault = true;
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            clearDefaultState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void clearDefaultState() {
        if (showingDefault){
            showingDefault = false;
            refreshDrawableState();
        }
    }


    public DefaultValueEditText(Context context) {
        this(context, null);
    }

    public DefaultValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added after super, so text set while the superclass constructor applies attributes does
        // not clear the default state.
        addTextChangedListener(watcher);
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // One slot is reserved for the default_value state merged below.
        final int[] drawablestate = super.onCreateDrawableState(extraSpace + 1);
        if (showingDefault) {
            mergeDrawableStates(drawablestate, new int[]{
                    R.attr.default_value
            });
        }
        return drawablestate;
    }

    public void setDefaultText(String defaultText) {
        if (showingDefault) {
            // Detaching the watcher stops this setText from counting as an edit.
            removeTextChangedListener(watcher);
            setText(defaultText);
            addTextChangedListener(watcher);
        }
    }
}
