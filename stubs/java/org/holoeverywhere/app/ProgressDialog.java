// Stand-in for the HoloEverywhere library: a progress dialog (spinner or bar with a message) over its AlertDialog.
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends AlertDialog {
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    private int progressStyle = STYLE_SPINNER;
    private int progress;
    private boolean indeterminate;
    private CharSequence message;
    private ProgressBar progressBar;
    private TextView messageView;

    public ProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.indeterminate = indeterminate;
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public void setProgressStyle(int style) {
        progressStyle = style;
    }

    public void setProgress(int value) {
        progress = value;
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        // Horizontal style puts the bar over the message and shows no progress count or
        // percentage, unlike the framework; spinner style is always indeterminate.
        boolean horizontal = progressStyle == STYLE_HORIZONTAL;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context, null,
                horizontal ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(indeterminate || !horizontal);
        progressBar.setProgress(progress);
        messageView = new TextView(context);
        messageView.setPadding(horizontal ? 0 : padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                horizontal ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(messageView);
        setView(layout);
        super.onCreate(savedInstanceState);
    }
}
