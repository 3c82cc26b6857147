// Stand-in for the HoloEverywhere library: the framework CheckBoxPreference.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
