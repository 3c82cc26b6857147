// Stand-in for the HoloEverywhere library: the framework ProgressBar.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void incrementProgress(int diff) {
        incrementProgressBy(diff);
    }

    public void incrementSecondaryProgress(int diff) {
        incrementSecondaryProgressBy(diff);
    }
}
