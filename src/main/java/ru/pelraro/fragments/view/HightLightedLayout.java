/*
 * Keeps a boolean highlighted flag and exposes it as an extra drawable state
 * (R.attr.hightlighted), so state-aware drawables on this layout can look different while the flag
 * is on.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.my.mail.R;

public class HightLightedLayout extends LinearLayout{
    
    /**
     * Starts false, so no extra state is merged until setHighlighted(true) is called.
     */
    private boolean highlighted = false;
    
    public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HightLightedLayout(Context context) {
        this(context, null);
    }
    
    public void setHighlighted(boolean highlighted){
        // Refreshes only on a real change, so repeated calls with the same value skip rebuilding
        // the drawable state.
        if (this.highlighted != highlighted){
            this.highlighted = highlighted;
            refreshDrawableState();
        }
    }
    
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the highlighted attribute can be merged into the array
        // without running out of room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[] { R.attr.hightlighted });
        }
        return drawableState;
    }
    
}
