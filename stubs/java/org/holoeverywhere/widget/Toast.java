// Stand-in for the HoloEverywhere library: the framework Toast (makeText and the lengths come from it).
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
    public Toast(Context context) {
        super(context);
    }
}
