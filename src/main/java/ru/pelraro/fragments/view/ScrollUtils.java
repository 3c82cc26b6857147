/*
 * Answers whether a view can scroll horizontally in a direction, asking a QuickActionView itself
 * and using ViewCompat's check for every other view.
 */
package ru.pelraro.fragments.view;

import android.support.v4.view.ViewCompat;
import android.view.View;

import ru.pelraro.fragments.view.quickactions.QuickActionView;

public class ScrollUtils {

    public static boolean canViewScrollHorizontally(View view, int direction) {
        return (view instanceof QuickActionView ?
                ((QuickActionView) view).canScrollHorizontally(direction) :
                ViewCompat.canScrollHorizontally(view, direction));
    }
}
