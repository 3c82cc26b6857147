// Stand-in for the HoloEverywhere library: the framework ListPreference.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference {
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
