// Stand-in for the HoloEverywhere library: the dialog base, a framework AlertDialog (so its AlertDialog and ProgressDialog are Dialogs) showing a plain content view when one is set.
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.LayoutInflater;

public class Dialog extends android.app.AlertDialog {
    private boolean plainContent;

    public Dialog(Context context) {
        super(context);
    }

    public Dialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getContext());
    }

    @Override
    public void setContentView(View view) {
        plainContent = true;
        super.setContentView(view);
    }

    /** The library's dialogs hold their message under the app's R.id.message; the framework's under android's. */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        return view != null || id != com.my.mail.R.id.message ? view : super.findViewById(android.R.id.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AlertDialog's onCreate would replace a view set by setContentView with its own layout.
        if (!plainContent) {
            super.onCreate(savedInstanceState);
        }
    }
}
