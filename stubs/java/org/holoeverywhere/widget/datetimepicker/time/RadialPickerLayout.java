// Stand-in for the HoloEverywhere library: the time picker view, a framework TimePicker.
package org.holoeverywhere.widget.datetimepicker.time;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Index 0 shows the hours, 1 the minutes: in clock mode a click on that header switches the dial.
    public void setCurrentItemShowing(int index, boolean animate) {
        View header = findViewById(Resources.getSystem().getIdentifier(index == 0 ? "hours" : "minutes", "id", "android"));
        if (header != null) {
            header.performClick();
        }
    }
}
