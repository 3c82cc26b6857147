/*
 * A plain View that keeps a checked flag and exposes it as the platform checked drawable state, so
 * state-list drawables can change look with it. setChecked and toggle update the flag and request
 * a drawable-state refresh, which rebuilds the state through onCreateDrawableState.
 */
package ru.pelraro.components.phonegallerrybrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class CheckableView extends View implements Checkable {
    public CheckableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableView(Context context) {
        this(context, null);
    }

    @Override
    public void setChecked(boolean isChecked) {
        // Refreshes only on a real change, so repeated calls with the same value do no redraw
        // work.
        if (checked != isChecked)
        {
            checked = isChecked;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // Add the extra space for the Checkable stated (otherwise there is no
        // extra space and we cannot add our own state)
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        // Fills the slot reserved above; when unchecked that slot stays unused.
        if (checked)
            mergeDrawableStates(drawableState, new int[] { android.R.attr.state_checked });
        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    private boolean checked;
}
