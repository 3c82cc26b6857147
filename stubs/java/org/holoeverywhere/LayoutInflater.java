// Stand-in for the HoloEverywhere library: a layout inflater over the framework one.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LayoutInflater extends android.view.LayoutInflater {
    protected LayoutInflater(android.view.LayoutInflater original, Context context) {
        super(original, context);
    }

    public static LayoutInflater from(Context context) {
        return new LayoutInflater(android.view.LayoutInflater.from(context), context);
    }

    public static View inflate(Context context, int resource, ViewGroup root) {
        return from(context).inflate(resource, root);
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    public android.view.LayoutInflater cloneInContext(Context context) {
        return new LayoutInflater(this, context);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        // Only framework packages are tried; the library's inflater also maps names to its own
        // widgets.
        for (String prefix : new String[] {"android.widget.", "android.webkit."}) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // tries the next package
            }
        }
        return super.onCreateView(name, attrs);
    }
}
