/*
 * Time picker layout that turns off the animated switch between its items on some platform
 * versions.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import org.holoeverywhere.widget.datetimepicker.time.RadialPickerLayout;

public class RadialPickerLayoutCompat extends RadialPickerLayout {
    public RadialPickerLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItemShowing(int index, boolean animate) {
        // On API levels 11 to 13 the animate flag is ignored and the change is shown without
        // animation.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
            super.setCurrentItemShowing(index, false);
        } else {
            super.setCurrentItemShowing(index, animate);
        }
    }
}
